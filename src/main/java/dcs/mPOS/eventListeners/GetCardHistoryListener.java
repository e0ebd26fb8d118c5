package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.CardHistoryRow;

import java.util.ArrayList;

/**
 * Listener to watch for card history information
 */

 public interface GetCardHistoryListener{
    /**
     * Called when a histotic information has arrived
     * @param list list with card historical rows
     * @param result result flag
     * @param message result message
     */
    void onCardHistoryArrive(ArrayList<CardHistoryRow> list, Boolean result, String message);

}
