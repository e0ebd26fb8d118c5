/*
 * Asks the DCS server whether a device serial number is registered and, if it is, builds an
 * MDevice from the reply for a listener. doInBackground posts the serial as deviceSerial to the
 * check-registered endpoint, or returns a fixed demo reply. onPostExecute runs on the UI thread. A
 * transport failure gives -1 with the exception text, and resultCode 0 gives 0 with the filled
 * device. Any other resultCode is passed on with the message "Error" and no device.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.MDevice;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetDeviceRegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckDeviceRegistered extends AsyncTask<Void, Void, JSONObject> {


    private GetDeviceRegistrationListener mListener;
    private String serialNro;
    private String status;
    private Boolean errorFound = false;


    public CheckDeviceRegistered(String serialNro, Context cnx) {
        this.serialNro = serialNro;
    }


    public void setCommitListener(GetDeviceRegistrationListener eventListener){
        this.mListener = eventListener;
    }

    /**
     * The device is non-null only when the result code is 0.
     */
    public void onCommitFinish(int resultCode, String errorDescription, MDevice dvc){
        if(mListener != null)
            mListener.onCommitFinish(resultCode, errorDescription, dvc);
    }


    @Override
    protected JSONObject doInBackground(Void... params) {
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED){
            try {
                // resultCode and deviceId are JSON strings here, but org.json's getInt converts
                // numeric strings, so onPostExecute reads them as 0 and 1.
                String strJsonResult = "{\"resultCode\":\"0\", " +
                        "\"deviceName\":\"mPos01\", " +
                        "\"deviceId\":\"1\"} ";
                    return new JSONObject(strJsonResult);
             } catch (JSONException e){
                status = e.getMessage();
                errorFound = true;
                return null;
            }

        }




        /** REAL MODE **/
        try {
            /** Create Request **/
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("deviceSerial", serialNro);

            HttpDcsRequest req = new HttpDcsRequest(PosConfig.CHECK_REGISTERED_DEVICE, jsonParam);
            return req.execute();

        } catch (Exception ex){
            status = ex.getMessage();
            errorFound = true;
            return null;
        }
    }


    @Override
    protected void onPostExecute(JSONObject ack) {
        super.onPostExecute(ack);

        // Created up front but delivered only on resultCode 0.
        MDevice dvc = new MDevice();
        /** TCP/HTTP ERROR **/
        if(errorFound) {
            onCommitFinish(-1, status, null);
            return;
        }

        /** Valid Response from Server **/
        try {
            if(ack.getInt("resultCode") == 0) {
                dvc.deviceId = ack.getInt("deviceId");
                dvc.deviceName = ack.getString("deviceName");
                // Without a computerId in the reply, the device id is used instead; the demo reply
                // therefore gives computerId 1.
                if(ack.has("computerId"))
                    dvc.computerId = ack.getInt("computerId");
                else
                    dvc.computerId = dvc.deviceId;

                onCommitFinish(0, "", dvc);
            }
            else
                onCommitFinish(ack.getInt("resultCode"), "Error",null);

        } catch (Exception tx){
            // The message carries the whole reply text, so a missing deviceId or deviceName shows
            // what the server actually sent.
            onCommitFinish(-1, "Commit Failed. Response: " + ack.toString() + "  - Exception: "+tx.getMessage(),null);
        }
    }


    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask runs this instead of onPostExecute, so the listener gets no
        // result; clearing mListener also drops the reference to it.
        errorFound = null;
        status = null;
        mListener = null;
        serialNro = null;
        super.onCancelled();
    }
}
