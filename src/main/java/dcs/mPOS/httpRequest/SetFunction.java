/*
 * Runs a caller-built JSON command against a caller-supplied URL through HttpDcsRequest on a
 * background thread and passes the resulting JSON object to a listener. In demo mode it parses the
 * canned reply that DemoModeConfig holds for the request's functionId instead. A failure on either
 * path sets errorFound and status. onPostExecute then turns that into an object with a single
 * "Error" key, reported as unsuccessful.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.eventListeners.GetJsonResultListener;

import org.json.JSONObject;

public class SetFunction extends AsyncTask<Void, Void, JSONObject> {
    private JSONObject jsonRequest;
    private Boolean errorFound = false;
    private String status;
    private String commandURL;
    private GetJsonResultListener mListener;

    public SetFunction(JSONObject jsonFunction, String url) {
        this.jsonRequest = jsonFunction;
        this.commandURL = url;
    }

    public void setFunctionListener(GetJsonResultListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * The listener's callback is onCommitFinish, even though the method here is named
     * onResultArrive.
     */
    public void onResultArrive(JSONObject jFuncResult, Boolean successful) {
        if (this.mListener != null)
            this.mListener.onCommitFinish(jFuncResult, successful);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (DemoModeConfig.ENABLED) {
            try {
                // The request must carry an integer "functionId". If it is missing or the canned
                // text is not valid JSON, the error path is taken.
                return  new JSONObject(DemoModeConfig.getFunction(this.jsonRequest.getInt("functionId")));
            }
            catch (Exception ex) {
                this.status = "Demo. Error Parsing Response. Ex: " + ex.getMessage();
                this.errorFound = true;
                return null;
            }
        }

        try {
            HttpDcsRequest req = new HttpDcsRequest(commandURL, jsonRequest);
            return req.execute();
        }
        catch (Exception ex) {
            this.status = ex.getMessage();
            this.errorFound = true;
            return null;
        }
    }

    /**
     * Wraps a message as {"Error": message}. A failed put is swallowed, and JSONObject.put with a
     * null value stores nothing, so a null message yields an empty object.
     */
    private JSONObject parseResultError(String errorMsg) {
        JSONObject jErrorObj = new JSONObject();
        try {
            jErrorObj.put("Error", errorMsg);
        }
        catch(Exception ex) {
        }
        return jErrorObj;
    }

    @Override
    protected void onPostExecute(JSONObject jResult) {
        super.onPostExecute(jResult);
        if (errorFound) {
            onResultArrive(parseResultError(this.status), false);
            return;
        }

        // The catch only fires if the listener callback itself throws. That exception is then
        // reported to the same listener as a failure.
        try {
            onResultArrive(jResult, true);
        }
        catch (Exception ex) {
            onResultArrive(parseResultError("Ex: " + ex.getMessage()), false);
        }
    }
}
