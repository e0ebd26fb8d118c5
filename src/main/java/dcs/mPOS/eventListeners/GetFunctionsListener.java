package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Function;

import java.util.ArrayList;

/**
 * Listener to watch any kind of event related with GO functions.
 */

public interface GetFunctionsListener {
    /**
     * Called when functions information arrive
     * @param message the response message
     * @param functions ArrayList with all functions as Function object
     */
    void onFunctionArrive(String message, ArrayList<Function> functions);
}
