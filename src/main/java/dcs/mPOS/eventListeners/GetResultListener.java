package dcs.mPOS.eventListeners;

/**
 * Interface to return the result of some event
 */

public interface GetResultListener {
    /**
     * Called when an event has take place.
     * @param message resultMessage
     * @param result the result flag, where true means all ok and false means all fails
     */
    public void onCommitFinish(String message, Boolean result);
}
