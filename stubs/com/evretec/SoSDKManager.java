// Stand-in for the evretec terminal SDK's SoSDKManager (the "SoSDKService" system service): keeps
// the power key, status bar, home key and touch panel states it is set to.
package com.evretec;

import android.os.RemoteException;

public class SoSDKManager {

    private boolean keyPowerState = true;
    private boolean statusbarState = true;
    private boolean keyHomeState = true;
    private boolean k21UsingTP;

    public void setKeyPowerState(boolean enable) throws RemoteException {
        keyPowerState = enable;
    }

    public void setStatusbarState(boolean enable) throws RemoteException {
        statusbarState = enable;
    }

    public boolean getStatusbarState() throws RemoteException {
        return statusbarState;
    }

    public void setKeyHomeState(boolean enable) throws RemoteException {
        keyHomeState = enable;
    }

    public void setK21UsingTP(boolean enable) throws RemoteException {
        k21UsingTP = enable;
    }
}
