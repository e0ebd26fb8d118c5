package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Game;

import java.util.ArrayList;

/**
 * Listener to receive the result of Game list
 *
 */

public interface TPIGameListListener{

    /**
     * Called when the game list request ends, passing the received games.
     */
    public void onRequestFinish(Boolean success, String message, ArrayList<Game> game);
}
