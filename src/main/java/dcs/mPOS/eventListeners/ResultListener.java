package dcs.mPOS.eventListeners;

import org.json.JSONObject;

/**
 * Listener to receive the result of some event. Some ways to know when an asynchronous operation has finished
 *
 */

public interface ResultListener {
    /**
     * This method is called when an async event has finished
     * @param result success flag
     * @param message response message
     * @param data response data as JSONObject
     */
    public void onRequestFinish(Boolean result, String message, JSONObject data);
}
