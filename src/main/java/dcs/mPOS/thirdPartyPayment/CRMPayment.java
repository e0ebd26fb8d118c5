/*
 * Stores CRM payment parameters as string pairs in a HashMap and exports them either as a single
 * JSON object or as an array of Key/Value objects. setParam must run first for either export to
 * carry data.
 */
package dcs.mPOS.thirdPartyPayment;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CRMPayment implements Serializable,IThirdPartyPayment {

    HashMap<String,String> params;

    public CRMPayment(){
        this.params = new HashMap<>();
    }

    @Override
    public int getType() {
        // This is a fixed type code; CASPayment and VoucherPayment return the same value.
        return 1;
    }

    @Override
    public void setParam(String key, String value){
        // Setting an existing key overwrites it rather than adding a second entry.
        this.params.put(key,value);
    }

    @Override
    public JSONObject getParams() {

        if(this.params != null)
            return new JSONObject(params);
        else
            return null;
    }

    @Override
    public JSONArray getArrayParams() {

        JSONArray paramsList = new JSONArray();

        JSONObject jParam;

        if(this.params != null){

            try {
                // Each map entry becomes {"Key":k,"Value":v}. The array's order comes from HashMap
                // iteration, so callers should look entries up by Key and not by position.
                for (String key : this.params.keySet()) {
                    jParam = new JSONObject();
                    jParam.put("Value",this.params.get(key));
                    jParam.put("Key",key);
                    paramsList.put(jParam);
                }

                return paramsList;
            }catch (Exception e){
                // On any JSON failure the method returns null instead of a partial array.
                Log.e("CASPayment","Error Parsing getArrayParams. E: "+e.getMessage());
                return null;
            }
        }else
            return null;
    }
}
