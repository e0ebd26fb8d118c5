/*
 * Asks the TPI game-play endpoint to play one game with one card number on a background thread and
 * hands a parsed GamePlayResponse to a listener on the main thread. The request body is built from
 * the global PosConfig employee, token and device fields plus the game ID and card number, and is
 * sent through TPIRequest. If sending throws, the message is kept in status and errorFound is set.
 * onPostExecute turns that, a non-200 engine statusCode, a missing body or a parse failure into a
 * false result with a message. Demo mode skips the network and parses a fixed JSON reply.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.GamePlayResponse;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.TPIGamePlayListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONObject;

public class TPIPlayGame extends AsyncTask<Void, Void, JSONObject> {

    private TPIGamePlayListener mListener;
    private int gameID;
    private String status;
    private String cardNro;
    /**
     * A boxed Boolean initialised to false, so the errorFound check in onPostExecute does not
     * unbox a null.
     */
    private Boolean errorFound = false;

    public TPIPlayGame(int gID, String cardNro) {
        this.gameID = gID;
        this.cardNro = cardNro;
    }

    /**
     * Call before execute(); onResponse drops the result while no listener is set.
     */
    public void setListener(TPIGamePlayListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Status is true on success, false on a request or engine error or when parsing the result
     * threw.
     */
    public void onResponse(Boolean status, String response, GamePlayResponse respObj) {
        if (mListener != null) {
            mListener.onRequestFinish(status, response, respObj);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject request = null;
        if (DemoModeConfig.ENABLED) return request;

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jParam.put("token", PosConfig.glb_tpiConfig.token);
            jParam.put("mPosName", PosConfig.glb_Device.deviceName);
            jParam.put("gameId", gameID);
            jParam.put("cardNumber", cardNro);
            jParam.put("computerId", PosConfig.glb_Device.computerId);
            jParam.put("posId", PosConfig.glb_Device.computerId);
            TPIRequest req = new TPIRequest(TPIConfig.GAME_PLAY_ENDPOINT, jParam);
            return req.execute();
        } catch (Exception e) {
            status = e.getMessage();
            errorFound = true;
        }
        return request;
    }

    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Checked before errorFound and result because doInBackground returned null in demo mode
        // without sending anything.
        if (DemoModeConfig.ENABLED) {
            String resp;
            try {
                resp = " {\"displayCode\":108,\"displayText\":\"Card Not Authorized\",\"playSuccess\":true,\"gameId\":4,\"amount\":4,\"showCurrencySimbol\":false,  \"card\":{\"cardNumber\":201002}}";
                onResponse(true, null, new ConvertFromJSon(resp, false).toGamePLayResponse());
            } catch (Exception ex) {
                onResponse(false, "Exception: " + ex.getMessage(), null);
            }
            return;
        }

        if (errorFound) {
            onResponse(false, status, null);
            return;
        }
        try {
            // TPIRequest.execute returns only a statusCode of 200 or 401, so this is the path a
            // 401 takes. For example, it is reported as "Invalid statusCode: 401".
            if (result.getInt("statusCode") != 200) {
                onResponse(false, "Invalid statusCode: " + result.getInt("statusCode"), null);
                return;
            }
            if (!result.has("body")) {
                onResponse(false, "Body Missing Response: " + result.toString(), null);
                return;
            }
            onResponse(true, null, new ConvertFromJSon(result.getJSONObject("body").toString(), false).toGamePLayResponse());
        } catch (Exception ex) {
            onResponse(false, "Exception: " + ex.getMessage(), null);
        }
    }
}
