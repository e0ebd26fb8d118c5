/*
 * Sends the given parameters to the CAS exit-enabling endpoint on a background thread and reports
 * the outcome to a CommitListener on the UI thread. In demo mode no request is made and code 0
 * with "Demo Mode" is reported. Otherwise a transport failure gives -1 with the exception message.
 * A reply whose "data" object can be read gives 0, with that object serialized as the message.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.CommitListener;

import org.json.JSONObject;

public class CASPaymentFunction extends AsyncTask<Void, Void, String> {


    private JSONObject jsonParams;
    private String endPoint;
    private String status;
    private Boolean errorFound = false;
    private CommitListener mListener;

    public CASPaymentFunction(JSONObject jsonParams) {
        this.jsonParams = jsonParams;
    }
 
    public void setFunctionListener(CommitListener eventListener){
        this.mListener = eventListener;
    }

    public void onResultArrive(int resultCode, String resultMsg){
        if(mListener != null)
            mListener.onResultArrived(resultCode, resultMsg);
    }


    @Override
    protected String doInBackground(Void... params) {
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED)
            return "DEMO";

        /** REAL MODE **/
        try {
            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_ENABLE_EXIT;
            HttpGenericRequest req = new HttpGenericRequest(endPoint, jsonParams);
            return req.execute();
        } catch (Exception ex){
            status = ex.getMessage();
            errorFound = true;
            return null;
        }
    }


    @Override
    protected void onPostExecute(String ack) {
        super.onPostExecute(ack);
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED) {
            onResultArrive(0, "Demo Mode");
            return;
        }
        /** TCP/HTTP ERROR **/
        if(errorFound) {
            onResultArrive(-1, status);
            return;
        }

        /** Valid Response Parse Object and Return It **/
        try {
            JSONObject jSonResponse = new JSONObject(ack);
            // Any reply with a "data" object counts as success, and no other field is inspected; a
            // missing or non-object "data" throws and gives -1.
            onResultArrive(0, "" + jSonResponse.getJSONObject("data"));

        } catch (Exception ex) {
            onResultArrive(-1,"Ex: " + ex.getMessage());
        }
    }


}
