/*
 * Checks with the CAS server which attractions are available, on a background thread, and hands
 * the list to a listener on the UI thread. doInBackground either returns a canned demo reply
 * chosen by the request's functionId or posts the given JSON parameters to the CAS attractions
 * endpoint. Any failure there sets status and errorFound. onPostExecute then reports -1 with that
 * message, or parses the reply into CASAttraction objects and reports code 0 with the list.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CASAttraction;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCasAttractionsListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CASGetAvailableAttractions extends AsyncTask<Void, Void, String> {

    private JSONObject jsonParams;
    private String status;
    /**
     * Set only in doInBackground and read in onPostExecute, so a transport failure skips parsing
     * entirely.
     */
    private Boolean errorFound = false;
    private GetCasAttractionsListener mListener;

    public CASGetAvailableAttractions(JSONObject jsonParams) {
        this.jsonParams = jsonParams;
    }

    public void setFunctionListener(GetCasAttractionsListener eventListener){
        this.mListener = eventListener;
    }

    /**
     * Codes are 0 with a null message and a list on success, or -1 with a message and a null list;
     * with no listener set the result is dropped.
     */
    public void onResultArrive(Integer resultCode, String resultMsg, ArrayList<CASAttraction> lstCasAttractions){
        if(mListener != null)
            mListener.onDataArrive(resultCode, resultMsg, lstCasAttractions);
    }


    @Override
    protected String doInBackground(Void... params) {
        /** DEMO MODE **/
        if(DemoModeConfig.ENABLED){
            try {
                // The demo reply is picked by the functionId in the request parameters; a missing
                // or non-numeric functionId lands in the catch and is reported as -1.
                return   DemoModeConfig.getFunction(jsonParams.getInt("functionId"));
            } catch (Exception ex) {
                status = "Demo. Error Parsing Response. Ex: " + ex.getMessage();
                errorFound = true;
                return null;
            }
        }
        /** REAL MODE **/
        try {
            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_GET_ATTRACTIONS;
            HttpGenericRequest req = new HttpGenericRequest(endPoint, jsonParams);
            return req.execute();
        } catch (Exception ex){
            status = ex.getMessage();
            errorFound = true;
            return null;
        }
    }


    /**
     *  Parser JSONObject Attraction List
     * */
    private ArrayList<CASAttraction> parseAttractionsList(String response) throws Exception {
        ArrayList<CASAttraction> lstCasTransactions = new ArrayList<CASAttraction>();
        try {
            // The reply must be a top-level JSON array; an empty array gives an empty list that is
            // still reported as success, while one element that fails to build aborts the whole
            // list.
            JSONArray jsonList = new JSONArray(response);
            int arraySize = jsonList.length();
            for (int i=0; i< arraySize; i++)
                lstCasTransactions.add(new CASAttraction(jsonList.getJSONObject(i)));
        } catch (Exception ex) {
            throw new Exception("Unable to Parse Attractions List. Ex: " + ex.getMessage());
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
            // A parse failure reaches the listener with a doubled prefix, e.g. "Ex: Unable to
            // Parse Attractions List. Ex: ...".
            onResultArrive(0, null, parseAttractionsList(ack));
        } catch (Exception ex) {
            onResultArrive(-1,"Ex: " + ex.getMessage(), null);
            return;
        }
    }
}
