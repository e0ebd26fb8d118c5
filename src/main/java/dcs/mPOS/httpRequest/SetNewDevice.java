/*
 * Registers this device with the server by posting a pairing code and device serial to
 * REGISTER_DEVICE, then turns the reply into an MDevice for the listener. The listener's result
 * code works as follows. Zero means success, with the device's id and name filled in. Minus one
 * means a local failure: an exception or an unreadable reply. Any other value is the server's own
 * resultCode, passed on with the message "Error". In demo mode a fixed reply is used in place of
 * the request.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.MDevice;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetDeviceRegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNewDevice extends AsyncTask<Void, Void, JSONObject> {
    private String token;
    private String serial;
    private Boolean errorFound = false;
    private String status;
    private GetDeviceRegistrationListener mListener;

    public SetNewDevice(String token, String serial) {
        this.token = token;
        this.serial = serial;
    }

    public void setCommitListener(GetDeviceRegistrationListener eventListener) {
        this.mListener = eventListener;
    }

    public void onCommitFinish (int resultCode, String result, MDevice newDevice) {
        if (this.mListener!= null)
            this.mListener.onCommitFinish(resultCode, result, newDevice);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (DemoModeConfig.ENABLED) {
            try {
                // The canned resultCode is the string "0". org.json's getInt accepts numeric
                // strings, so demo mode succeeds with device id 1 and name "mPos01".
                return new JSONObject("{\"resultCode\":\"0\", \"deviceName\":\"mPos01\", \"deviceId\":\"1\"} ");
            }
            catch (JSONException e) {
                this.status = e.getMessage();
                this.errorFound = true;
                return null;
            }
        }

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("pairCode", this.token);
            jsonParam.put("deviceSerial", this.serial);
            HttpDcsRequest req = new HttpDcsRequest(PosConfig.REGISTER_DEVICE, jsonParam);
            return req.execute();
        }
        catch (Exception e) {
            this.status = e.getMessage();
            this.errorFound = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Filled in and passed on only when resultCode is 0. Every other path passes a null
        // device.
        MDevice mDevice = new MDevice();
        if (errorFound) {
            // -1 marks a failure raised on this side, as distinct from a code the server sent.
            onCommitFinish(-1, status, null);
            return;
        }


        try {
            // A reply without a numeric "resultCode", or a null result, throws and lands in the
            // catch with code -1.
            int resultCode = result.getInt("resultCode");
            if (resultCode == 0) {
                mDevice.deviceId = result.getInt("deviceId");
                mDevice.deviceName = result.getString("deviceName");
                onCommitFinish(0, "", mDevice);
                return;
            }
            // Passes the server's code on unchanged. A reply of {"resultCode":3} reaches the
            // listener as (3, "Error", null).
            onCommitFinish(result.getInt("resultCode"), "Error", null);
        }
        catch (Exception e) {
            onCommitFinish(-1, "Commit Failed. Response: "+result + "  - Exception: " + e.getMessage(), null);
        }
    }
}
