package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.PaymentDetail;

import java.util.ArrayList;

/**
 * This listener return an arrayList with RollbackPrints or payments. This list can be returned when the operation was canceled or
 * when an error occurred.
 *
 */

public interface PaymentsRollBackListener {
    /**
     * RollBack payments list
     * @param payments the list with all payments or prints inside it
     */
    public void onTransacctionFinished(ArrayList<PaymentDetail> payments);
}
