/*
 * Sends a list of card numbers to the TPI zero-cards endpoint on a background thread and reports
 * the outcome through the same roaming listener as the transaction check. The card strings go into
 * the request as a JSON array next to the global PosConfig credentials and device fields. On
 * success the listener gets a null message with a RoamingResponse parsed from the reply body; on
 * failure it gets a message with a null response. Demo mode skips the request and reports an empty
 * RoamingResponse.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.RoamingResponse;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.RoamingStatusListener;
import dcs.mPOS.utils.ConvertFromJSon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPIZeroCards extends AsyncTask<Void, Void, JSONObject> {

    private RoamingStatusListener mListener;
    private Integer trnNumber;
    private String status;
    private Boolean errorFound = false;
    /**
     * Kept by reference and turned into a JSONArray only when doInBackground runs, so changes to
     * the list before then are sent.
     */
    private List<String> cards;

    public TPIZeroCards(List<String> cardList) {
        this.cards = cardList;
    }

    public void setListener(RoamingStatusListener eventListener) {
        this.mListener = eventListener;
    }

    public void onResponse(String status, RoamingResponse response) {
        if (mListener != null) {
            mListener.onResultArrived(status, response);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject request = null;
        if (DemoModeConfig.ENABLED) return request;

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jParam.put("token", PosConfig.glb_tpiConfig.token);
            jParam.put("mPosName", PosConfig.glb_Device.deviceName);
            jParam.put("computerId", PosConfig.glb_Device.computerId);
            jParam.put("posId", PosConfig.glb_Device.computerId);
            // An empty list is sent as an empty array; this method does not check for it.
            jParam.put("cards", new JSONArray(cards));
            TPIRequest req = new TPIRequest(TPIConfig.ZERO_CARDS, jParam);
            return req.execute();
        } catch (Exception e) {
            status = e.getMessage();
            errorFound = true;
        }
        return request;
    }

    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (DemoModeConfig.ENABLED) {
            try {
                // A default-constructed RoamingResponse with a null message is the demo success.
                onResponse(null, new RoamingResponse());
            } catch (Exception ex) {
                onResponse("Exception: " + ex.getMessage(), null);
            }
            return;
        }

        if (errorFound) {
            onResponse(status, null);
            return;
        }
        try {
            // As in the roaming check, a 401 that the request layer lets through is reported as a
            // server error with the full reply.
            if (result.getInt("statusCode") != 200) {
                onResponse("Server Respond with Error, Response: " + result.toString(), null);
                return;
            }
            if (!result.has("body")) {
                onResponse("Body Missing Response: " + result.toString(), null);
                return;
            }
            onResponse(null, new ConvertFromJSon(result.getJSONObject("body").toString(), false).toRoamingStatus());
        } catch (Exception ex) {
            // Catches JSON key lookups and toRoamingStatus parse failures.
            onResponse("Unexpected Error, Ex: " + ex.getMessage(), null);
        }
    }
}
