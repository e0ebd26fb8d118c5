/*
 * Sends a login request for one game ID to the TPI game-login endpoint on a background thread and
 * gives a parsed Game to a listener on the main thread. doInBackground builds the JSON body from
 * the global PosConfig employee, token and device values and runs a TPIRequest. If that throws,
 * the exception text goes into status and errorFound is set. onPostExecute then checks those
 * fields, the engine statusCode and the body before parsing. In demo mode no request is sent and a
 * fixed JSON game is parsed instead.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.TPIGameLoginListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONObject;

public class TPILoginGames extends AsyncTask<Void, Void, JSONObject> {

    private TPIGameLoginListener mListener;
    private int gameID;
    private String status;
    /**
     * Written only on the background thread when building or sending the request throws;
     * onPostExecute reads it afterwards, and AsyncTask orders the two.
     */
    private Boolean errorFound = false;

    public TPILoginGames(int gID) {
        this.gameID = gID;
    }

    /**
     * Call before execute(); onResponse drops the result while no listener is set.
     */
    public void setListener(TPIGameLoginListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Status is true on success, false on a request or engine error or when parsing the result
     * threw.
     */
    public void onResponse(Boolean status, String response, Game respObj) {
        if (mListener != null) {
            mListener.onRequestFinish(status, response, respObj);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject request = null;
        // onPostExecute checks the same flag before touching result, so this null is not
        // dereferenced in demo mode.
        if (DemoModeConfig.ENABLED) return request;

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jParam.put("token", PosConfig.glb_tpiConfig.token);
            jParam.put("mPosName", PosConfig.glb_Device.deviceName);
            jParam.put("gameId", gameID);
            jParam.put("computerId", PosConfig.glb_Device.computerId);
            // posId carries the same computerId value as computerId.
            jParam.put("posId", PosConfig.glb_Device.computerId);
            TPIRequest req = new TPIRequest(TPIConfig.GAME_LOGIN_ENDPOINT, jParam);
            return req.execute();
        } catch (Exception e) {
            status = e.getMessage();
            errorFound = true;
        }
        return request;
    }

    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (DemoModeConfig.ENABLED) {
            String resp;
            try {
                resp = "{\"prices\":[{\"moneySimbol\":true,\"amount\":4},{\"moneySimbol\":true,\"amount\":3.6}], \"text\":[],\"displayCode\":78,\"displayText\":\"Show Price & VIP Price\",\"playSuccess\":false,\"gameId\":\"4\"}";
                onResponse(true, null, new ConvertFromJSon(resp, false).parseGame());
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
            // TPIRequest.execute returns only replies whose statusCode is 200 or 401, so a 401
            // ends here and is reported as "Invalid statusCode: 401".
            if (result.getInt("statusCode") != 200) {
                onResponse(false, "Invalid statusCode: " + result.getInt("statusCode"), null);
                return;
            }
            if (!result.has("body")) {
                onResponse(false, "Body Missing Response: " + result.toString(), null);
                return;
            }
            onResponse(true, null, new ConvertFromJSon(result.getJSONObject("body").toString(), false).parseGame());
        } catch (Exception ex) {
            onResponse(false, "Exception: " + ex.getMessage(), null);
        }
    }
}
