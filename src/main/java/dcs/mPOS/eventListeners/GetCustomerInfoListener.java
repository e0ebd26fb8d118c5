package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Customer;

/**
 * Listener to watch events related with any customer information.
 */

public interface GetCustomerInfoListener {
    /**
     * Called when a customer information has arrived
     * @param c Customer object having the info
     * @param message result message
     */
    public void onCustomerInfoArrive(Customer c, String message);
}
