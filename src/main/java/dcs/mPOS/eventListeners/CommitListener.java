package dcs.mPOS.eventListeners;

/**
 * Interface to watch for new Commit event
 */

public interface CommitListener {
    /**
     * Called when an response Arrive
     * @param code response code
     * @param message response message
     */
    public void onResultArrived(int code, String message);
}
