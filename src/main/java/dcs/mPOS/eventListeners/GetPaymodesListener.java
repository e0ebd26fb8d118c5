package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Paymode;

import java.util.ArrayList;

/**
 * Listener to return the list of paymodes from GO
 */

public interface GetPaymodesListener {
    /**
     * Called when the paymodes list arrives
     * @param message the response message
     * @param paymodes ArrayList with all paymodes as Paymode Object
     */
    void onPaymentsArrive(String message, ArrayList<Paymode> paymodes);
}
