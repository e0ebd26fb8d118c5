/*
 * Queries the TPI roaming transaction-check endpoint for one transaction number on a background
 * thread and reports a RoamingResponse to a listener. Unlike the game tasks, the listener receives
 * an error string and a response. A null string with a response means success; a message with a
 * null response means failure. The request is built like the other TPI tasks, from the global
 * PosConfig credentials and device fields plus trnId. In demo mode no request is made and a fixed
 * response is reported.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.RoamingResponse;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.RoamingStatusListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONObject;

public class TPIRoamingGetResult extends AsyncTask<Void, Void, JSONObject> {

    private RoamingStatusListener mListener;
    private Integer trnNumber;
    private String status;
    private Boolean errorFound = false;

    public TPIRoamingGetResult(Integer trnID) {
        this.trnNumber = trnID;
    }

    public void setListener(RoamingStatusListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * status is the error text and is null on success; response is null whenever status is set.
     */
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
            jParam.put("trnId", trnNumber);
            TPIRequest req = new TPIRequest(TPIConfig.ROAMING_CHECK_TRN, jParam);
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
            RoamingResponse resp;
            try {
                resp = new RoamingResponse();
                // Fixed demo values, passed with a null message, which is the success form for
                // this listener.
                resp.keepWaiting = false;
                resp.status = 8;
                resp.result = 1;
                onResponse(null, resp);
            } catch (Exception ex) {
                onResponse("Exception: " + ex.getMessage(), null);
            }
            return;
        }

        if (errorFound) {
            // The stored exception message arrives without a prefix, unlike the messages built
            // below.
            onResponse(status, null);
            return;
        }
        try {
            // A 401 that TPIRequest.execute lets through ends here and is reported with the whole
            // reply text.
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
