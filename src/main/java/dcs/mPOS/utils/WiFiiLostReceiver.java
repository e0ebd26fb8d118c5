/*
 * Reacts to Wi-Fi network-state broadcasts by reading the NetworkInfo extra and writing to the app
 * log whether the connection is up or down. It also warns the user with a toast when the
 * connection is lost.
 */
package dcs.mPOS.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

/**
 * BroadcastReceiver to monitor the connected WiFi
 */

public class WiFiiLostReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent
                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Passing level 4 also resets the shared static level for every MLog instance.
        MLog mLog = new MLog(context, 4, "Wifi Status");

        // Broadcasts without the NetworkInfo extra are ignored.
        if (info != null) {
            if (info.isConnected()) {
                // WiFi is connected
                mLog.e("Wifi Connection Restored");
            }
            else {

                // connection is lost
                mLog.e("Wifi Connection LOST");
                Toast.makeText(context, "WiFi Connection Lost", Toast.LENGTH_LONG).show();

            }
        }
    }
}
