package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Card;

/**
 * Listener that evaluate when a card balance information has arrived
 */

public interface GetCardBalanceListener {
    /**
     * Called when a card balance info has arrived
     * @param card the Card object
     * @param result if all go Ok result == true
     * @param message result message
     */
    public void onCardBalanceArrive(Card card, Boolean result, String message);
}
