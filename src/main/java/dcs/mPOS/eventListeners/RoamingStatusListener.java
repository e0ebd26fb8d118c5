package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.RoamingResponse;

/**
 * Listener to watch any roaming transaction result event
 */

public interface RoamingStatusListener {
    /**
     * Called when a roaming transaction has finish
     * @param statusMsg string with a status message
     * @param resposne the RoamingResponse object
     */
    public void onResultArrived(String statusMsg, RoamingResponse resposne);
}
