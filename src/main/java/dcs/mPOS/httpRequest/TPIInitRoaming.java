/*
 * Starts a TPI roaming session for a card number, posting it with the employee id, token and
 * device identifiers, and reports the transaction number the server returns in body.id. The
 * listener receives four values: a success flag, the transaction number, an error code and a
 * message. Success passes the id with error code 0. A local failure or a malformed reply passes -1
 * with a message. A reply whose statusCode is not 200 passes on the server's body.errorCode and
 * msg. In demo mode nothing is sent and the listener gets success with transaction 1.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.ResultStatusListener;

import org.json.JSONObject;

public class TPIInitRoaming extends AsyncTask<Void, Void, JSONObject> {
    private String cardNro;
    private String status;
    private Boolean errorFound = false;

    private ResultStatusListener mListener;

    /**
     * The card number is sent as "cardNumber" in the roaming request.
     */
    public TPIInitRoaming(String cardNumber) {
        this.cardNro = cardNumber;
    }

    public void setListener(ResultStatusListener eventListener) {
        this.mListener = eventListener;
    }

    public void onResponse (Boolean successful, Integer trnNumber, Integer errorCode, String errorMessage) {
        if  (this.mListener!= null)
            this.mListener.onResultArrived(successful, trnNumber, errorCode, errorMessage);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // The null return is harmless, because onPostExecute checks the demo flag before using the
        // result.
        if (DemoModeConfig.ENABLED)
            return null;

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jsonParam.put("token", PosConfig.glb_tpiConfig.token);
            jsonParam.put("mPosName", PosConfig.glb_Device.deviceName);
            jsonParam.put("computerId", PosConfig.glb_Device.computerId);
            jsonParam.put("posId", PosConfig.glb_Device.computerId);
            jsonParam.put("cardNumber", this.cardNro);
            TPIRequest req = new TPIRequest(TPIConfig.ROAMING_INIT, jsonParam);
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
                // In demo mode the transaction number is always 1, with error code 0.
                onResponse(true, 1, 0, null);
            }
            catch (Exception ex) {
                onResponse(false, null, -1, "Exception: " + ex.getMessage());
            }
            return;
        }

        if (errorFound) {
            onResponse(false, null, -1, this.status);
            return;
        }

        try {
            // A missing or non-numeric statusCode, or a null result, throws and is reported from
            // the catch with -1.
            if (result.getInt("statusCode") == 200) {
                if (!result.has("body")) {
                    onResponse(false, null, -1, "Body Missing Response: " + result.toString());
                    return;
                }

                // A success reply must carry a numeric "id" in its body. A missing id is reported
                // with the same "Body Missing Response" text as a missing body.
                if (!result.getJSONObject("body").has("id")) {
                    onResponse(false, null, -1, "Body Missing Response: " + result.toString());
                    return;
                }

                onResponse(true, result.getJSONObject("body").getInt("id"), 0, null);
            }
            else {
                // With statusCode 400 and body {"errorCode":12,"msg":"x"}, the listener gets
                // (false, null, 12, "x"). If the body or either field is missing, the catch
                // reports -1 instead.
                onResponse(false, null,  result.getJSONObject("body").getInt("errorCode"), result.getJSONObject("body").getString("msg"));
            }
        }
        catch (Exception ex) {
            onResponse(false, null, -1, "Exception: " + ex.getMessage());
        }
    }
}
