/*
 * Authenticates against the TPI service with the user and hash from PosConfig.glb_tpiConfig and
 * the device's computerId, then gives the listener the reply parsed into a TPIAuthResponse.
 * doInBackground posts the credentials through TPIRequest and records any exception in errorFound
 * and status. onPostExecute passes the whole reply to ConvertFromJSon. In demo mode no request is
 * made and a fixed sample reply, with statusCode 200 and authorized true, is converted instead.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.Customer;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.TPIAuthListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONObject;

public class TPIGetAuth extends AsyncTask<Void, Void, JSONObject> {
    private String cardNro;
    private Customer mCustomer;
    private Boolean errorFound = false;
    private String status;

    private TPIAuthListener mListener;

    public void setListener(TPIAuthListener eventListener) {
        this.mListener = eventListener;
    }

    public void onResponse (Boolean isSuccessful, String errorMessage, TPIAuthResponse response) {
        if  (this.mListener!= null)
            this.mListener.onRequestFinish(isSuccessful, errorMessage, response);
    }

    @Override
    protected JSONObject doInBackground(Void... params)
    {
        // The null return is harmless, because onPostExecute checks the demo flag before touching
        // the result.
        if (DemoModeConfig.ENABLED)
            return null;

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user", PosConfig.glb_tpiConfig.user);
            // The "pass" field carries the stored hash from the TPI config.
            jsonParam.put("pass", PosConfig.glb_tpiConfig.hash);
            jsonParam.put("computerId", PosConfig.glb_Device.computerId);
            TPIRequest req = new TPIRequest(TPIConfig.AUTH_ENDPOINT, jsonParam);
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

        if (DemoModeConfig.ENABLED) {
            try {
                onResponse(true, null, (new ConvertFromJSon("{\"statusCode\": 200,\"body\": {\"authorized\": true,\"errorCode\": 0,\"empId\": 1, \"token\": \"52e9e20fdd8d721c35310216f\"} }", false)).toTPIAuthResponse());
            }
            catch (Exception ex) {
                // A conversion failure is reported as a failure (isSuccessful false).
                onResponse(false, "Exception: " + ex.getMessage(), null);
            }
            return;
        }

        if (errorFound) {
            onResponse(false, this.status, null);
            return;
        }
        try {
            // The whole reply, statusCode included, goes to the converter. Success here means only
            // that the conversion worked; this method does not check statusCode or the authorized
            // flag itself.
            onResponse(true, null, (new ConvertFromJSon(result.toString(), false)).toTPIAuthResponse());
        }
        catch (Exception ex) {
            onResponse(false, "Exception: " + ex.getMessage(), null);
        }
    }
}
