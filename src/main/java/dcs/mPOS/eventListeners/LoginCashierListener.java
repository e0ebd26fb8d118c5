package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Cashier;

/**
 * This interface allows to know when a cashier has been logged
 *
 */

public interface LoginCashierListener {
    /**
     * Called when cashier information arrives to the device
     * @param c cashier object with all information
     * @param message response message
     */
    public void onCashierDataArrive(Cashier c, String message);
}
