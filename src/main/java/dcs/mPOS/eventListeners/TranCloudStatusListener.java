package dcs.mPOS.eventListeners;

import org.json.JSONObject;

/**
 * Listener used to capture all statuses. Allows to know when some event has change.
 */

public interface TranCloudStatusListener {
    /**
     * Called when some status change.
     * @param status the status code
     * @param message the message code
     * @param data the data as JSONObject
     */
    public void onResultArrived(int status, String message, JSONObject data);
}
