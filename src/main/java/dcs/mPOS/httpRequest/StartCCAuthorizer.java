/*
 * Asks the server to start the credit-card authorizer, sending the provider name and pin-pad
 * settings held in PosConfig, and reports whether the authorizer is now running. The settings go
 * as a JSON array of {"key","value"} objects under "config". onPostExecute treats resultCode 0
 * ("Started") and 1 ("Already Started") as success. Every other code is a failure, with the
 * server's errorMsg appended when present. Each call to the listener passes null as the
 * transaction id. In demo mode no request is made and a canned resultCode of 0 yields "Started".
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetAuthResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartCCAuthorizer extends AsyncTask<Void, Void, JSONObject> {
    private Boolean errorFound = false;
    private String status;
    private Context mContext;

    private GetAuthResultListener mListener;

    public StartCCAuthorizer(Context context) {
        this.mContext = context;
    }

    public void setListener(GetAuthResultListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * ccTrnId is part of the listener signature, but every call in this class passes null.
     */
    public void onResultArrive (String message, Boolean successful, Integer ccTrnId) {
        if (this.mListener!= null)
            this.mListener.onCommitFinish(message, successful, ccTrnId);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (DemoModeConfig.ENABLED) {
            try {
                // The canned "0" is a string. getInt in onPostExecute accepts it, so demo mode
                // reports "Started".
                return  new JSONObject("{\"resultCode\":\"0\"}");
            }
            catch (Exception ex) {
                this.status = "Demo: " + ex.getMessage();
                this.errorFound = true;
                return null;
            }
        }

        try {
            JSONObject jsonParam = new JSONObject();
            JSONArray jsConfig = new JSONArray();

            jsonParam.put("provider", PosConfig.CREDITCARD_AUTHORIZER);

            // Each entry becomes {"key": name, "value": setting}. Their order in the array follows
            // the order of these calls.
            jsConfig.put(getKeyValueJson("PINPADIP", PosConfig.CREDITCARD_DEVICEIP));
            jsConfig.put(getKeyValueJson("PINPADPORT", PosConfig.CREDITCARD_DEVICEPORT));
            jsConfig.put(getKeyValueJson("TERMINALTYPE", PosConfig.CREDITCARD_DEVICETYPE));
            // OPERATORID is filled from the device's name, not from a cashier.
            jsConfig.put(getKeyValueJson("OPERATORID", String.valueOf(PosConfig.glb_Device.deviceName)));
            jsConfig.put(getKeyValueJson("TRANDEVICEID", PosConfig.CREDITCARD_TRANSDEVICEID));
            // SECUREDEVICE is a fixed value, unlike the other settings, which come from PosConfig.
            jsConfig.put(getKeyValueJson("SECUREDEVICE", "CloudEMV2"));

            jsonParam.put("config", jsConfig);
            HttpDcsRequest req = new HttpDcsRequest(PosConfig.START_CC_AUTH, jsonParam);
            return req.execute();
        }
        catch (Exception ex) {
            this.status = ex.getMessage();
            this.errorFound = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (errorFound) {
            onResultArrive("Error from server: " + status, false, null);
            return;
        }
        try {
            // A missing or non-numeric resultCode, or a null result, throws and is reported
            // through the catch with the raw reply.
            int resultCode = result.getInt("resultCode");
            if (resultCode == 0) {
                onResultArrive("Started", true, null);
                return;
            }

            // An authorizer that is already running counts as success, so callers can start it
            // again without failing.
            if (resultCode == 1) {
                onResultArrive("Already Started", true, null);
                return;
            }

            // For code 5 with errorMsg "busy", the text becomes "Auth Init Failed Code: 5.  Error:
            // busy", with two spaces from the joined fragments.
            String errorMsg = "Auth Init Failed Code: "+resultCode + ". ";
            if (result.has("errorMsg")) {
                errorMsg = errorMsg + " Error: "+result.getString("errorMsg");
            }
            onResultArrive(errorMsg, false, null);
        }
        catch (Exception ex) {
            onResultArrive("AuthorizePayment Failed. Response: " + result + " -Exception: " + ex.getMessage(), false, null);
        }
    }

    /**
     * Builds {"key": key, "value": value}. org.json's put stores nothing for a null value, so a
     * null setting produces an object with only "key".
     */
    private JSONObject getKeyValueJson(String key, String value) throws Exception {
        JSONObject jObj = new JSONObject();
        jObj.put("key", key);
        jObj.put("value", value);
        return jObj;
    }
}
