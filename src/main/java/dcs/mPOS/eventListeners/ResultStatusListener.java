package dcs.mPOS.eventListeners;

/**
 * Listener to watch the commit status from GO
 */

public interface ResultStatusListener {
    /**
     * Called when an event has took place
     * @param operator operator flag
     * @param status the status code that waiting
     * @param code the result code
     * @param message response message
     */
    public void onResultArrived(Boolean operator, Integer status, Integer code, String message);
}
