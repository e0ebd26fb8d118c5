package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.TransactionTotals;

/**
 * Listener used to obtain the result of transaction totals
 */

public interface TransTotals_ResultListener {
    /**
     * Called when GO arrives with a transaction
     * @param result the result flag where true is OK
     * @param message the result message
     * @param totals the TransactionTotals object arrived
     */
    public void onRequestFinish(Boolean result, String message, TransactionTotals totals);
}
