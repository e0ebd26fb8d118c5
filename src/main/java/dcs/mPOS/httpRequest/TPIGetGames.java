/*
 * Fetches the game list from the TPI service, sending the employee id and token from glb_tpiConfig
 * along with the device's name and computerId, and returns the games as Game objects.
 * onPostExecute checks the reply in order: statusCode must be 200, a "body" must exist, and the
 * body must hold "games". Only then is the games array converted. Each failed check reports a
 * message that includes the reply. In demo mode no request is sent and a fixed list of two games
 * is converted in its place.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.eventListeners.TPIGameListListener;
import dcs.mPOS.utils.ConvertFromJSon;

import java.util.ArrayList;

import org.json.JSONObject;

public class TPIGetGames extends AsyncTask<Void, Void, JSONObject> {
    private Boolean errorFound = false;
    private String status;

    private TPIGameListListener mListener;

    public void setListener(TPIGameListListener eventListener) {
        this.mListener = eventListener;
    }

    public void onResponse (Boolean isSuccessful, String errorMessage, ArrayList<Game> games) {
        if  (this.mListener!= null)
            this.mListener.onRequestFinish(isSuccessful, errorMessage, games);
    }

    @Override
    protected JSONObject doInBackground(Void... params)
    {
        // The null return is harmless, because onPostExecute checks the demo flag before using the
        // result.
        if (DemoModeConfig.ENABLED)
            return null;

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("empId", PosConfig.glb_tpiConfig.empId);
            jsonParam.put("token", PosConfig.glb_tpiConfig.token);
            jsonParam.put("mPosName", PosConfig.glb_Device.deviceName);
            jsonParam.put("computerId", PosConfig.glb_Device.computerId);
            // "posId" gets the same computerId value as "computerId".
            jsonParam.put("posId", PosConfig.glb_Device.computerId);
            TPIRequest req = new TPIRequest(TPIConfig.GAME_GETLIST_ENDPOINT, jsonParam);
            return req.execute();
        }
        catch (Exception ex) {
            this.status = ex.getMessage();
            this.errorFound = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if (DemoModeConfig.ENABLED) {
            try {
                // The converter's second argument is true for both JSON-array inputs in this class
                // and false for the JSON-object input in TPIGetAuth.
                onResponse(true, null, (new ConvertFromJSon("[{ \"NodeID\": 6, \"Description\": \"Daytona DX\", \"DefaultPrice\": 1 },{ \"NodeID\": 4, \"Description\": \"Daytona 2\",  \"DefaultPrice\": 2 } ]", true)).toGamesList());
            }
            catch (Exception ex) {
                onResponse(false, "Exception: " + ex.getMessage(), null);
            }
            return;
        }

        if (errorFound) {
            onResponse(false, this.status, null);
            return;
        }
        try {
            // A reply with statusCode 401 is reported as "Invalid statusCode: 401".
            if (result.getInt("statusCode") != 200) {
                onResponse(false, "Invalid statusCode: " + result.getInt("statusCode") , null);
                return;
            }

            // has() only checks that the key exists. A "body" that is not an object makes
            // getJSONObject throw on the next check, which the catch reports.
            if (!result.has("body")) {
                onResponse(false, "Body Missing Response: " + result.toString(), null);
                return;
            }

            if (!result.getJSONObject("body").has("games")) {
                onResponse(false, "Games Missing Response: " + result.toString(), null);
                return;
            }

            // The games array is turned back into text because ConvertFromJSon takes a string.
            onResponse(true, null, (new ConvertFromJSon(result.getJSONObject("body").getJSONArray("games").toString(), true)).toGamesList());
        }
        catch (Exception ex) {
            // Exceptions, such as a missing or non-numeric statusCode, are reported as failures.
            onResponse(false, "Exception: " + ex.getMessage(), null);
        }
    }
}
