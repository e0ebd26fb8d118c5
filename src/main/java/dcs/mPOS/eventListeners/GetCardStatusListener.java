package dcs.mPOS.eventListeners;

/**
 * Listener to watch for card info arrivement
 */

public interface GetCardStatusListener {
    /**
     * Called when a card info specified has arrived
     * @param code The result code
     * @param message the result message
     */
    public void onResultArrived(int code, String message);
}
