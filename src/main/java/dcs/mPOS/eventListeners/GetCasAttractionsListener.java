package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.CASAttraction;

import java.util.ArrayList;

/**
 * This Listener watch for update events on CAS attractions list.
 */
public interface GetCasAttractionsListener {
    /**
     * This method is called when an updating proccess has finish.
     * @param error any error code
     * @param message the result message
     * @param list ArrayList with the updated information
     */
    public void onDataArrive(Integer error, String message, ArrayList<CASAttraction> list);
}
