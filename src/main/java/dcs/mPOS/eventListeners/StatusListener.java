package dcs.mPOS.eventListeners;

/**
 * Listener to watch any process with a status result code.
 *
 */

public interface StatusListener {
    /**
     * Called when the process status has been changed
     * @param status the status code
     * @param message the status message
     */
    public void onResultArrived(int status, String message);
}
