package dcs.mPOS.httpRequest;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.TranCloudStatusListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import org.json.JSONObject;

/**
 * Polls the credit-card transaction status. Each poll is a new task because an AsyncTask can run
 * only once, and steep carries the count forward.
 */
public class CheckTranCloudStatus extends AsyncTask<Integer, Integer, JSONObject> {

    private ProgressDialog progressBar;
    private Context mContext;
    private int MAX_RETRY = 100;
    /**
     * Wait in milliseconds between polls, taken in doInBackground before each poll whose steep is
     * above 0. With MAX_RETRY 100 and steep starting at 0, up to 99 pending replies are accepted,
     * with 99 waits of 0.7 s each (about 69.3 s) plus request time.
     */
    private int LOOP_TIME = 700;
    private TranCloudStatusListener mListener;
    private Integer trnId;
    private Integer steep;
    private String status;


    public CheckTranCloudStatus(Context mContext, Integer trnId, Integer steep, ProgressDialog progressBar,
                                TranCloudStatusListener mListener) {
        this.mContext = mContext;
        this.progressBar = progressBar;
        this.mListener = mListener;
        this.trnId = trnId;
        if(steep == null)
            this.steep = 1;
        else
            this.steep = steep;
    }



    public void onResponseArrive(String error, Integer resultCode, JSONObject bodeResponse){
        if(mListener != null)
            mListener.onResultArrived(resultCode, error, bodeResponse);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(progressBar == null)
            return;

        try {
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setCancelable(false);
            progressBar.setIndeterminate(false);
            progressBar.setMessage(DcsSacoaUtils.getResourceString("cc_auth_wait_trancloud", mContext));
            progressBar.setMax(MAX_RETRY);
            progressBar.getWindow().setGravity(Gravity.BOTTOM);
            progressBar.show();
        } catch (Exception ex) {
            // If the dialog cannot be set up, polling continues without it; every later use checks
            // for null.
            progressBar = null;
        }
    }

    @Override
    protected JSONObject doInBackground(Integer... integers) {
        if(steep > 0) try { Thread.sleep(LOOP_TIME); } catch (Exception ex){};
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED){
            try {
                // The demo reply has status 3, so it reports "Approved" with code 0.
                String strJsonResult = "{\"errorCode\":\"\", " +
                        "\"printData\": [ \"print ln 1\", \"print ln 2\" ], " +
                        "\"status\":\"3\"  }";
                return new JSONObject(strJsonResult);
            } catch (Exception ex) {
                status = "Demo: " + ex.getMessage();
                return null;
            }

        }

        /** REAL MODE **/
        try {
            /** Create Request **/
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("logCreditCardTransactionId", trnId);


            HttpDcsRequest req = new HttpDcsRequest(PosConfig.GET_CC_STATUS, jsonParam);
            return req.execute();

        } catch (Exception ex){
            status = ex.getMessage();
            return null;
        }
    }



    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        /** TCP/HTTP ERROR **/

        if(status != null) {
            onResponseArrive("Error from server: " + status, -1, null);
            if(progressBar != null)
                progressBar.hide();
            return;
        }

        /** Valid Response Parse Object and Return It **/
        try {
            if(!result.has("status"))
                throw new Exception("status field Missing on response");

            // This local int shadows the String field status for the rest of the method.
            int status = result.getInt("status");
            // Status 1 means pending: steep advances, the progress bar shows it out of MAX_RETRY,
            // and a new task, which waits LOOP_TIME before it polls, is started unless the limit
            // is reached.
            if(status == 1) {
                steep +=1;
                if(progressBar != null)
                    progressBar.setProgress(steep.intValue());

                // The wait runs in the next task's doInBackground, off the UI thread.
                if(steep < MAX_RETRY) {  new CheckTranCloudStatus(mContext, trnId, steep, progressBar, mListener).execute();}
                else {
                    onResponseArrive("TimeOut", -1, null);
                    if(progressBar != null)
                        progressBar.hide();
                }
            }
            else if (status == 2){
                String errorMsg = "CC Transaction Failed. ";
                if(result.has("errorCode"))  errorMsg += "Error Code: " +  result.getString("errorCode");
                if(result.has("errorMsg"))   errorMsg += " Error : " + result.getString("errorMsg");
                // A failed transaction passes its status, 2, as the result code together with the
                // full response.
                onResponseArrive(errorMsg, status, result);
                if(progressBar != null)
                    progressBar.hide();
            } else if (status == 3){
                onResponseArrive("Approved", 0, result);
                if(progressBar != null)
                    progressBar.hide();
            } else if (status == 4){
                // A declined transaction uses its errorCode as the result code, so that field must
                // be numeric; otherwise the result is -2. An errorCode of 0 gives the status, 4.
                onResponseArrive("Declined", result.getInt("errorCode") != 0 ? result.getInt("errorCode") : status, result);
                if(progressBar != null)
                    progressBar.hide();
            } else
                throw new Exception("Status Code: " + status + " Unknown");

        } catch (Exception ex) {
            onResponseArrive("Unexpected Error. Error: "+ex.getMessage(), -2, null);
            if(progressBar != null)
                progressBar.hide();
        }
    }




}
