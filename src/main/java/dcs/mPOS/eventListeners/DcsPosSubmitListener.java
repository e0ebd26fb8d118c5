package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.PaymentDetail;

/**
 * Interface to watch posibles events. We use this to know the result of a specific event.
 *
 */

public interface DcsPosSubmitListener {
    /**
     * Called when a payment is submitted. This method return the submitted payment detail.
     * @param c the payment detail submitted
     */
    public void onPaymentSubmit(PaymentDetail c);
}
