package dcs.mPOS.eventListeners;

import org.json.JSONObject;

/**
 * Interface to listen for some kind of results arrive.
 *
 */

public interface GetJsonResultListener {
    /**
     * Called when some result arrive.
     * @param response the response as JSONObject
     * @param result is true if proccess finished without errors
     */
    public void onCommitFinish(JSONObject response, Boolean result);
}
