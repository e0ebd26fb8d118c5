package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Refund_Voucher;

/**
 * Listener to receive the result of some voucher related function
 */

public interface GetVoucherListener {
    /**
     * Called when voucher information arrives
     * @param message the response message
     * @param voucher the Refund_Voucher object
     */
    public void onDataArrive(String message, Refund_Voucher voucher);
}
