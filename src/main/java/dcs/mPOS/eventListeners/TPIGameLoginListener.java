package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Game;

/**
 * Listener to receive the result of Game login
 *
 */

public interface TPIGameLoginListener{

    /**
     * Called when the game login request ends, passing the game received.
     */
    public void onRequestFinish(Boolean success, String message, Game game);
}
