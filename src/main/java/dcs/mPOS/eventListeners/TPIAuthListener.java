package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.TPIAuthResponse;

/**
 * Listener to capture the result for TPIAuth
 */
public interface TPIAuthListener {

    /**
     * Called when the TPIAuth request ends; success flags outcome, message describes it.
     */
    public void onRequestFinish(Boolean success, String message, TPIAuthResponse response);
}
