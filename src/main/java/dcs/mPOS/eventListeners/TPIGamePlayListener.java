package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.GamePlayResponse;

/**
 * Listener to receive the response for GamePlay function
 */

public interface TPIGamePlayListener{

    /**
     * Called when the GamePlay request ends, passing the GamePlayResponse received.
     */
    public void onRequestFinish(Boolean success, String message, GamePlayResponse response);
}
