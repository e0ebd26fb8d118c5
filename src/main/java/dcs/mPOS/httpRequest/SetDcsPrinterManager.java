/*
 * Sends the cashier's details, a transaction id and the sale's product lines as a JSON POST to the
 * printer manager endpoint on a background thread, then reports the outcome to a listener on the
 * UI thread. doInBackground builds and sends the request, returns the raw response text, and
 * records any exception in errorFound and status. onPostExecute reads those fields to pick one of
 * four outcomes: transport error, empty reply, server-declared failure or success. In demo mode
 * nothing is sent and the listener receives success with the text "Demo Mode". Set the listener
 * before calling execute, or the result is dropped.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import dcs.mPOS.class_folder.Cashier;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetDcsPrinterManager extends AsyncTask<Void, Void, String>  {
    private Cashier mCashier;
    private List<Product> listProducst;
    private String transactionID;
    private String status;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs the second only after
     * the first finishes, so the flag and status are seen consistently.
     */
    private Boolean errorFound = false;

    private GetResultListener mListener;

    public SetDcsPrinterManager(Cashier cashier, List<Product> items, String trnId) {
        mCashier = cashier;
        listProducst = items;
        transactionID = trnId;
    }

    /**
     * The result is delivered once, from onPostExecute. A listener set after that point never
     * hears of it.
     */
    public void setCommitListener(GetResultListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Does nothing when no listener is set.
     */
    public void onCommitFinish (String Result, Boolean isSuccessful) {
        if (this.mListener!= null)
            this.mListener.onCommitFinish(Result, isSuccessful);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returns a non-null marker. onPostExecute checks the demo flag before anything else, so
        // this text goes straight to the listener as a success.
        if (DemoModeConfig.ENABLED)
            return "Demo Mode";

        HttpParams httpParameters = new BasicHttpParams();
        // Only the connection timeout is configured here.
        HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpContext mWContext = new BasicHttpContext();
        HttpPost httpRequest = new HttpPost(PosConfig.PRINTER_DCS_PRITNER_MANAGER_URL);
        String strResponse = null;
        try {
            JSONObject jRequest = new JSONObject();
            // Build.BOARD names the device's hardware board and serves as its identifier in the
            // request.
            jRequest.put("cpu", Build.BOARD);
            jRequest.put("operatorFirstName", mCashier.firstName);
            jRequest.put("operatorLastName", mCashier.lastName);
            jRequest.put("operatorId", mCashier.id);
            jRequest.put("xactId", this.transactionID);

            JSONArray prodList = new JSONArray();
            int size = listProducst.size();
            // Builds one JSON object per product, in list order. An empty list sends an empty
            // "items" array. A null list throws here and takes the error path below.
            for (int i = 0; i < size; i++) {
                JSONObject _item = new JSONObject();

                _item.put("qty", listProducst.get(i).qty);
                _item.put("id", listProducst.get(i).id);
                _item.put("desc", listProducst.get(i).name);
                prodList.put(_item);
            }
            jRequest.put("items", prodList);

            httpRequest.setEntity(new StringEntity(jRequest.toString()));
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-type", "application/json");

            HttpResponse response = httpclient.execute(httpRequest , mWContext);
            HttpEntity entity = response.getEntity();
            // The HTTP status code is not inspected. onPostExecute decides the outcome from the
            // body's "success" field.
            strResponse = DcsSacoaUtils.getASCIIContentFromEntity(entity);
        }
        catch (Exception e) {
            // Any failure lands here, including one while building the JSON. strResponse stays
            // null.
            Log.e("@string/app_name", "Could not get Message from Server: " + e.getMessage());
            errorFound = true;
            status = "Could not get Message from Server: " + e.getMessage();
        }
        finally {
            // Runs on both the success and the failure path, so the client's connections are
            // released either way.
            httpclient.getConnectionManager().shutdown();
        }

        return strResponse;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (DemoModeConfig.ENABLED) {
            onCommitFinish(result, true);
            return;
        }

        // Here result is the null returned on failure. A timeout therefore reads, for example,
        // "Could not get Message from Server: <message>Json = null".
        if (errorFound) {
            onCommitFinish(status + "Json = " + result, false);
            return;
        }
        if (result == null || result.isEmpty()) {
            Log.e("@string/app_name", "Empty Responce from Server: " + result);
            onCommitFinish("Empty Responce from Server: " + result, false);
            return;
        }
        try {
            // The reply must be a JSON object with a boolean "success". When it is false, its
            // "detail" string becomes the message. Non-JSON text or a missing key falls into the
            // catch and is reported with the raw reply.
            JSONObject ack = new JSONObject(result);
            Boolean success = ack.getBoolean("success");
            if (success == true) {
                onCommitFinish(result, true);
            }
            else {
                onCommitFinish(ack.getString("detail"), false);
            }
        }
        catch (Exception e) {
            onCommitFinish("Commit Failed. Response: "+result + "  - Exception: " + e.getMessage(), false);
        }
    }
}
