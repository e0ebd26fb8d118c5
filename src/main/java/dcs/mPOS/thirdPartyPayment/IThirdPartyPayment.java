/*
 * Third-party payment contract: a numeric type plus string parameters exported as a JSON object or
 * array.
 */
package dcs.mPOS.thirdPartyPayment;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IThirdPartyPayment {

    int getType();

    void setParam(String name, String value);

    JSONObject getParams();

    JSONArray getArrayParams();
}
