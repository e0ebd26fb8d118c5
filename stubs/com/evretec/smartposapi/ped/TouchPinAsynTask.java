// Stand-in for the evretec terminal SDK's TouchPinAsynTask: waits for the PIN typed on the Ped
// (Ped.enterPin) and answers it to the OperationPinListener: onConfirm with the PIN, onError on
// a timeout or a PIN of a length not allowed, onCancel when cancelled.
package com.evretec.smartposapi.ped;

import android.content.Context;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;

import java.util.List;

public class TouchPinAsynTask extends Thread {

    private final OperationPinListener listener;
    private volatile boolean cancelled;

    public TouchPinAsynTask(Context context, int keyId, int mode, String terminalInfo, boolean soundTone,
                            List<PedTouchPin.KeyCoord> keyCoords, OperationPinListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        Ped ped = Ped.getInstance();
        String pin;
        try {
            pin = ped.waitPin();
        } catch (InterruptedException e) {
            cancelled = true;
            pin = null;
        }
        if (cancelled) {
            listener.onCancel();
        } else if (pin == null) {
            listener.onError(PINPADException.PINPAD_CODE_ERR_OTHER);
        } else if (!ped.isPinLengthAllowed(pin.length())) {
            listener.onError(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
        } else {
            listener.onConfirm(pin.getBytes());
        }
    }
}
