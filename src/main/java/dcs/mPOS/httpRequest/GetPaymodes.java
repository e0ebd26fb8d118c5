/*
 * Fetches the list of payment modes from the server and hands it to a listener as Paymode objects.
 * doInBackground runs off the UI thread and returns a fixed five-entry array in demo mode, or the
 * server's array otherwise. onPostExecute converts that array through ConvertFromJSon on the UI
 * thread. The listener's result string is empty on success, and on failure it carries an error
 * message with a null list.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetPaymodesListener;
import dcs.mPOS.utils.ConvertFromJSon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPaymodes extends AsyncTask<Void, Void, JSONArray> {

    private GetPaymodesListener mListener;
    /**
     * Set only in doInBackground when an exception occurs, so that onPostExecute reports status
     * instead of parsing a reply.
     */
    private Boolean errorFound = false;
    private String status;
    private ArrayList<Paymode> lstPaymode;

	public GetPaymodes (){
	}

	public void setGetPaymodesListener(GetPaymodesListener eventListener) {
        mListener = eventListener;
    }

	/**
	* Executed at the end of background server call 
	* @param result: result from server call 
	* @param lstPaymodes: list of payModes recovered by server 
	*/
    public void onPaymentsArrive(String result, ArrayList<Paymode> lstPaymodes) {
        if(mListener!=null) mListener.onPaymentsArrive(result,lstPaymodes);
    }

    @Override
    protected JSONArray doInBackground(Void... params) {

        if (DemoModeConfig.ENABLED){
            try {
                String str =    "[{ \"id\":\"1\", \"name\":\"Cash\",\"type\":\"1\"}, " +
                        "{ \"id\":\"2\", \"name\":\"CreditCard\",\"type\":\"2\"}," +
                        "{ \"id\":\"3\", \"name\":\"Playcard\",\"type\":\"3\"}, " +
                        "{ \"id\":\"4\", \"name\":\"PatacoN\",\"type\":\"1\"}," +
                        "{ \"id\":\"5\", \"name\":\"Euro\",\"type\":\"1\"}" +
                        "]";

                return new JSONArray(str);
            }
            catch (Exception ex) {

                errorFound = true;
                status = ex.getMessage();
                return null;
            }
        }else {
            try {
                // The request sends an empty JSON object, and the reply is read as an array
                // through execute_jArray.
                JSONObject jsonParam = new JSONObject();
                HttpDcsRequest request = new HttpDcsRequest(PosConfig.GET_PAYMODES, jsonParam);
                return request.execute_jArray();

            } catch (Exception ex) {

                errorFound = true;
                status = ex.getMessage();
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(JSONArray jsonObject) {
        super.onPostExecute(jsonObject);

        if (errorFound){
            onPaymentsArrive(status, null);
        }
        else {
            try {
                lstPaymode = new ArrayList<Paymode>();
                // The array is serialized back to text for the converter. A null reply throws here
                // and is reported through the catch below.
                lstPaymode = new ConvertFromJSon(jsonObject.toString(), true).toPaymodeList();
                onPaymentsArrive("", lstPaymode);

            } catch (Exception e) {
                // On a conversion failure the exception message becomes the result and the list is
                // null, which matches the background-error path.
                onPaymentsArrive(e.getMessage(), null);
            }
        }
    }
}
