/*
 * Requests a list of transactions from the CAS server on a background thread and delivers it to a
 * listener on the UI thread. The parameters are posted to the CAS balance endpoint, or in demo
 * mode a canned reply is picked by functionId. The reply is a JSON object whose statusCode decides
 * the outcome. A code of 0 yields the "data" array built into CASTransaction objects, and any
 * other code is passed on with the reply's msg text. Transport and parse failures are reported as
 * -1.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CASTransaction;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCasTransactionsListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CASGetTransactionsFunction extends AsyncTask<Void, Void, String> {

    private JSONObject jsonParams;
    private String status;
    /**
     * Set only by doInBackground failures; onPostExecute checks it before touching the reply.
     */
    private Boolean errorFound = false;
    private GetCasTransactionsListener mListener;

    public CASGetTransactionsFunction(JSONObject jsonParams) {
        this.jsonParams = jsonParams;
    }

    public void setFunctionListener(GetCasTransactionsListener eventListener){
        this.mListener = eventListener;
    }

    /**
     * The listener gets the server's own statusCode when it is not 0, so codes other than 0 and -1
     * can reach it.
     */
    public void onResultArrive(Integer resultCode, String resultMsg,ArrayList<CASTransaction> lstCasTrans){
        if(mListener != null)
            mListener.onDataArrive(resultCode, resultMsg, lstCasTrans);
    }


    @Override
    protected String doInBackground(Void... params) {
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED){
            try {
                return   DemoModeConfig.getFunction(jsonParams.getInt("functionId"));
            } catch (Exception ex) {
                status = "Demo. Error Parsing Response. Ex: " + ex.getMessage();
                errorFound = true;
                return null;
            }
        }
        /** REAL MODE **/
        try {
            // The transaction list comes from the CAS balance endpoint, the same one
            // CASPlayAttraction reads to look for open transactions.
            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_GET_BALANCE;
            HttpGenericRequest req = new HttpGenericRequest(endPoint, jsonParams);
            return req.execute();
        } catch (Exception ex){
            status = ex.getMessage();
            errorFound = true;
            return null;
        }
    }


    /**
     *  Parser JSONObject Transaction List
     * */
    private ArrayList<CASTransaction> parseTransactionsList(String response) throws Exception {
        ArrayList<CASTransaction> lstCasTransactions = new ArrayList<CASTransaction>();
        try {
            JSONObject jSonResponse = new JSONObject(response);
            // statusCode is checked again here as text; if it does not read "0" the list comes
            // back empty instead of failing.
            if (jSonResponse.getString("statusCode").equals("0")) {
                // "data" must be an array of JSON objects; a missing key or a non-object element
                // throws and the whole result becomes -1.
                JSONArray jsonList = jSonResponse.getJSONArray("data");
                int arraySize = jsonList.length();
                for (int i = 0; i < arraySize; i++)
                    lstCasTransactions.add(new CASTransaction(jsonList.getJSONObject(i)));
            }
        } catch (Exception ex) {
            throw new Exception("Unable to Parse Transactions List. Ex: " + ex.getMessage());
        }
        return lstCasTransactions;
    }

    @Override
    protected void onPostExecute(String ack) {
        super.onPostExecute(ack);

        /** TCP/HTTP ERROR **/
        if(errorFound) {
            onResultArrive(-1, status, null);
            return;
        }

        /** Valid Response Parse Object and Return It **/
        try {
            // A missing or non-numeric statusCode throws here and is reported as -1 with the
            // exception text.
            int STATUS_CODE = (new JSONObject(ack)).getInt("statusCode");
            // Example: a reply with statusCode 3 and msg "x" gives (3, "x", null); if msg is
            // missing, getString throws and the result becomes -1.
            if(STATUS_CODE == 0)
                onResultArrive(STATUS_CODE, null, parseTransactionsList(ack));
            else
                onResultArrive(STATUS_CODE, (new JSONObject(ack)).getString("msg"), null);

        } catch (Exception ex) {
            onResultArrive(-1,"Ex: " + ex.getMessage(), null);
        }
    }

}
