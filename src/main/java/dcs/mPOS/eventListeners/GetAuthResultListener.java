package dcs.mPOS.eventListeners;

/**
 * Interface to return the result of a Authorization commit event
 */

public interface GetAuthResultListener {
    /**
     * Called when a commit has finish
     * @param message resultMessage
     * @param result the result flag
     * @param code ResultPaymentCode
     */
    public void onCommitFinish(String message, Boolean result, Integer code);
}
