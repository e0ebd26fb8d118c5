/*
 * Starts an attraction for a card by running a chain of blocking checks and requests on a
 * background thread, then reports one result code and the shared status text to a StatusListener.
 * The order is fixed. The CAS engine must return a version and the card must have no open CAS
 * transaction. Next the TPI game play request must succeed and report playSuccess, and only then
 * is the attraction started on CAS. Each helper writes its failure text into status, and
 * doInBackground stops at the first failure and maps it to a code. Demo mode skips every request
 * and reports 0.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CASAttraction;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.GamePlayResponse;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.StatusListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONArray;
import org.json.JSONObject;

public class CASPlayAttraction extends AsyncTask<Void, Void, Integer> {

    private StatusListener mListener;
    private CASAttraction attraction;
    private String cardNro;
    /**
     * Filled only by GMPlay and read right after it succeeds.
     */
    private GamePlayResponse GMPlayResponse;
    /**
     * Written by every helper on failure; on full success it can still be null when handed to the
     * listener.
     */
    private String status;

    public CASPlayAttraction(CASAttraction attraction, String cardNro) {
        this.attraction = attraction;
        this.cardNro = cardNro;
    }

    public void setFunctionListener(StatusListener eventListener){
        this.mListener = eventListener;
    }

    public void onResultArrive(final Integer resultCode, final String errorDescription){
        if(mListener != null)
            mListener.onResultArrived(resultCode, errorDescription);
    }


    @Override
    protected Integer doInBackground(Void... params) {
        try {

            if (DemoModeConfig.ENABLED)
                return 0;

            // Both -1 (request failed) and -2 (empty version) from checkCasEngine become -1 here.
            if (checkCasEngine() != 0)
                return -1;

            int TRN_OPEN_STATUS = checkCASOpenTrn();
            // checkCASOpenTrn returns only 0, -1 or -4, so this keeps -1 for a failed check and -4
            // for an open transaction.
            if(TRN_OPEN_STATUS != 0)
                return TRN_OPEN_STATUS == -1 ? -1 : -4;

            int GMPlayResult = GMPlay();
            // Any GMPlay failure (-1, -2 or -3) becomes -2; the detail stays in status.
            if(GMPlayResult != 0)
                return -2;

            // A play refused by the game gives code 1 with its displayText as the message, and the
            // attraction is not started.
            if(GMPlayResponse.playSuccess == false) {
                status = GMPlayResponse.displayText;
                return 1;
            }

            int casInitStatus = initTimer();


            /**
             * initTimer result mapping:
             *  0: success -> 0
             *  1: CAS returned an error message -> 2
             *  any other: -> -3
             */
            switch (casInitStatus){
                // Both -1 and -2 from initTimer end up as -3.
                case -1:    return -3;
                case 0:     return 0;
                case 1:     return 2;
                default:    return -3;
            }


        } catch (Exception ex){
            status = "Unexpected Error " + ex.getMessage();
            return -1;
        }
    }


    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        onResultArrive(integer, status);
    }


    private int checkCasEngine() {
        /**
         *  Return: 0: Success
         *          -1: Connection Error
         *          -2: CAS Engine Error or TimeOut
         * */

        if(DemoModeConfig.ENABLED)
            return 0;

        try {
            /** Create Request **/
            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_GET_VERSION;
            // A reply without a "version" key makes getString throw, so that case returns -1,
            // leaving -2 for an empty version string.
            HttpGenericRequest req = new HttpGenericRequest(endPoint, new JSONObject());
            /** We have response **/
            JSONObject responseJson = new JSONObject(req.execute());
            String casVersion = responseJson.getString("version");
            /** Check response **/
            if (casVersion == null || casVersion.isEmpty()) {
                status =  "Check CAS Engine: No version returned";
                return -2;
            }
            return 0;
        } catch (Exception ex) {
            status =  "Check CAS Engine: Unexpected Error: " + ex.getMessage();
            return -1;
        }
    }



    private int checkCASOpenTrn(){
        if(DemoModeConfig.ENABLED)
            return 0;
        try {
            /** Create Request **/
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("cardNumber", cardNro);
            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_GET_BALANCE;
            HttpGenericRequest req = new HttpGenericRequest(endPoint, jsonParam);
            String strResponse = req.execute().toString();
            // Any open transaction blocks the play, and its id is reported in status.
            String TRN_ID = getOpenTrn(strResponse);
            if(TRN_ID  == null)
                return 0;

            /**
             * The card still has an open transaction
             *
             * */
            status = "Trn ID: " + TRN_ID + " is still open";
            return -4;

        } catch (Exception ex){
            status =  "Check CAS Engine: Unexpected Error: " + ex.getMessage();
            return -1;
        }
    }







    private int GMPlay() {

        if(DemoModeConfig.ENABLED)
            return 0;

        try {

            String body = "";

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jsonParam.put("token", PosConfig.glb_tpiConfig.token);
            jsonParam.put("mPosName", PosConfig.glb_Device.deviceName);
            // The TPI game play request uses attraction.nodeId, while initTimer sends
            // attraction.id to CAS.
            jsonParam.put("gameId", attraction.nodeId);
            jsonParam.put("cardNumber", cardNro);
            jsonParam.put("computerId", PosConfig.glb_Device.computerId);
            jsonParam.put("posId", PosConfig.glb_Device.computerId);

            /** Build Request **/
            TPIRequest req = new TPIRequest(TPIConfig.GAME_PLAY_ENDPOINT, jsonParam);
            JSONObject result = req.execute();

            // This statusCode belongs to the object TPIRequest returns, and only 200 is accepted.
            if (result.getInt("statusCode") != 200) {
                status = "GM Play: Invalid statusCode: " + result.getInt("statusCode");
                return -2;
            }
            if (!result.has("body"))  {
                status = "GM Play: Body Missing Response: " + result.toString();
                return -3;
            }

            // The body is turned back into text because ConvertFromJSon is built from a string.
            body = result.getJSONObject("body").toString();    // Get Body from Response


            GMPlayResponse = (new ConvertFromJSon(body, false)).toGamePLayResponse();
            return 0;

        } catch (Exception ex) {
            status = "GM Play: Unexpected Error: " + ex.getMessage();
            return -1;
        }
    }



    private int initTimer() {
        /**
         *  Return: 0: Success
         *          1: CAS returned an error message
         *          -1: Connection Error
         *          -2: CAS Engine Error or TimeOut
         * */
        if(DemoModeConfig.ENABLED)
            return 0;

        try {
            /** Create Request **/
            JSONObject body = new JSONObject();
            body.put("gameId",  attraction.id);
            body.put("cardNumber", cardNro);

            String endPoint = PosConfig.CAS_URL + PosConfig.CAS_START_ATTRACTIONS;
            HttpGenericRequest req = new HttpGenericRequest(endPoint, body);
            String onResponse = req.execute();


            /** We have response **/
            JSONObject responseJson = new JSONObject(onResponse);
            // Only an explicit true "success" counts. A false or missing flag with an "error" text
            // gives 1, and with neither the raw reply becomes status and -2 is returned.
            if(responseJson.has("success") && responseJson.getBoolean("success"))
                return  0;
            else {
                if (responseJson.has("error")) {
                    status = responseJson.getString("error");
                    return 1;
                }
                else {
                    status = onResponse;
                    return -2;
                }
            }

        } catch (Exception ex) {
            status =  "CAS Init Time: Unexpected Error: " + ex.getMessage();
            return -1;
        }
    }




    /**
     *  Returns the id of an open transaction, or null if there is none
     * */
    private String getOpenTrn(String response) throws Exception {
        String ID_TRN = null;
        try {
            JSONObject jSonResponse = new JSONObject(response);
            // Only a reply with statusCode "0" is searched; any other code returns null, which
            // checkCASOpenTrn treats as no open transaction.
            if (jSonResponse.getString("statusCode").equals("0")) {
                JSONArray jsonList = jSonResponse.getJSONArray("data");
                int arraySize = jsonList.length();
                for (int i = 0; i < arraySize; i++) {
                    // Entries without statusId are skipped, as are statusId "4" and "5". Example:
                    // data [{statusId:"5",id:"7"},{statusId:"2",id:"9"}] returns "9", the first
                    // other entry.
                    if(jsonList.getJSONObject(i).has("statusId")){
                        String Status = jsonList.getJSONObject(i).getString("statusId");
                        if(Status.equals("4") || Status.equals("5"))
                            continue;
                        return jsonList.getJSONObject(i).getString("id");
                    }
                }

            }
        } catch (Exception ex) {
            // checkCASOpenTrn catches this and returns -1.
            throw new Exception("Unable to Find Transactions Status. Ex: " + ex.getMessage());
        }
        return ID_TRN;
    }

}
