package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.CASTransaction;

import java.util.ArrayList;

/**
 * Listener to watch any CAS transaction event.
 */

public interface GetCasTransactionsListener {
    /**
     * Called when any CAS event has take place.
     * @param error the response code
     * @param message the response message
     * @param schedule the list of CAS transactions
     */
    public void onDataArrive(Integer error, String message, ArrayList<CASTransaction> schedule);
}
