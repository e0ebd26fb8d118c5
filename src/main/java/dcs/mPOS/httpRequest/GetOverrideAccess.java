/*
 * Asks the server whether a player card may perform a given security action, and reports allow or
 * deny to a listener. doInBackground runs off the UI thread and either returns a canned grant in
 * demo mode or posts the card number and action id. onPostExecute then runs on the UI thread and
 * turns the reply into a boolean and a message. Background exceptions are stored in errorFound and
 * status instead of being thrown, so onPostExecute checks them first. The listener should be set
 * before execute, because a null listener drops the result.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetOverrideListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOverrideAccess extends AsyncTask<Void, Void, JSONObject> {

    private GetOverrideListener mListener;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders these two
     * steps, so no extra synchronization is used.
     */
    private Boolean errorFound = false;
    private String cardNro,status;
    private int securityActionId;

    public GetOverrideAccess(String playerCard, int securityActionId){

        this.cardNro        =   playerCard;
        this.securityActionId    =   securityActionId;
    }

    public void setResultListener(GetOverrideListener eventListener) {
        mListener = eventListener;
    }

    public void onResultArrive(Boolean allow, String errorMessage) {
        if(mListener!=null) mListener.onAuthorizationFinish(errorMessage,allow);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        if (DemoModeConfig.ENABLED){
            try {
                String ret = "{\"resultCode\":\"0\",\"error\":\"Access Granted\"}";
                return new JSONObject(ret);
            }  catch (JSONException ex) {
                errorFound = true;
                status = ex.getMessage();
                return null;
            }
        }else {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userCardNumber", cardNro);
                jsonParam.put("actionId", securityActionId);
                HttpDcsRequest request = new HttpDcsRequest(PosConfig.GET_OVERRIDE_ACCESS, jsonParam);
                return request.execute();

            } catch (Exception ex) {

                errorFound = true;
                status = ex.getMessage();
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        if (errorFound){
            onResultArrive(false, status);
        }
        else {
            try {
                int resultCode = jsonObject.getInt("resultCode");
                // resultCode 0 means granted, and the message is then null; org.json getInt also
                // accepts the demo reply's string "0". Any other code passes on the server's error
                // text.
                if (resultCode == 0) onResultArrive(true, null);
                else
                    onResultArrive(false,jsonObject.getString("error"));

            } catch(Exception e){
                onResultArrive(false, "Cashier Data Failed. Response: " + jsonObject + "  - Exception: " + e.getMessage());
            }
        }
    }

}
