package dcs.mPOS.eventListeners;

/**
 * Listener used to capture any override authorization events
 */

public interface GetOverrideListener {
    /**
     * Called when a override authorization has take place
     * @param user the user code who authorize this operation
     * @param result if all ok, result is true
     */
    public void onAuthorizationFinish(String user, Boolean result);
}
