/*
 * Logs a cashier in by card number on a background thread and reports a Cashier or an error text
 * to a LoginCashierListener. It sends the number to GET_CASHIER_DATA, or parses a fixed demo
 * cashier in demo mode. The server's resultCode decides the outcome. The Context is kept only to
 * look up localized error messages in onPostExecute. A success passes the Cashier with a null
 * error; every other path passes a null Cashier with a message.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.Cashier;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.LoginCashierListener;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.DcsSacoaUtils;

import org.json.JSONObject;

public class GetCashier extends AsyncTask<Void, Void, JSONObject> {

	private LoginCashierListener mListener;
	
    private String cardNro;
    private String status;
    private Context mContext;
    private Boolean errorFound =false;
	
	public GetCashier(String cardNumber,Context context){
		this.cardNro=cardNumber;
		this.mContext=context;
	}
	
	public void setLoginCashierListener(LoginCashierListener eventListener){
	    mListener = eventListener;
	}
	
    /**
     * Forwards to the listener; the result is discarded when none has been set.
     */
    public void onCashierDataArrive(Cashier cashierData,String error) {
    	if(mListener!=null){
    	  mListener.onCashierDataArrive(cashierData, error);
    	}
    	
    }

	@Override
	protected JSONObject doInBackground(Void... params) {
		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
		        JSONObject jsonResponse = new JSONObject("{ \"cardNro\": \"300000\", \"fName\":\"Demo\",\"id\": 7,\"lName\": \"Cashier\",\"loginName\": \"DemoCashier\",\"resultCode\": 0 }");
		        return jsonResponse;
			}catch(Exception e){
				status="Demo: "+e.getMessage();
				errorFound=true;
				return null;
			}
		}
		else{
		// REAL VERSION
		JSONObject jsonResponse;
		try {
			
			JSONObject jsonParam =new JSONObject();
        	jsonParam.put("cardNumber",cardNro);
        	jsonParam.put("loginMode",1);
        	jsonParam.put("password", "");
        	
        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_CASHIER_DATA, jsonParam);
        	jsonResponse = mRequest.execute();
            return jsonResponse;
            
        } catch (Exception e) {
        	status= e.getMessage();
        	errorFound = true;
        	return null;
        }
		}
	}
	
	@Override
	protected void onPostExecute(JSONObject jsonResponse){
		super.onPostExecute(jsonResponse);

		if(errorFound){
			onCashierDataArrive(null,"Error from server: "+ status);
		}else{
			try{
				// A missing or non-numeric resultCode throws, and the catch reports it together
				// with the raw response text.
				int resultCode = jsonResponse.getInt("resultCode");
				switch (resultCode) {
				case 0:
					Cashier mCashier= new ConvertFromJSon(jsonResponse.toString(),false).toCashier();
					onCashierDataArrive(mCashier,null);	
					break;
				case 1:
					// Invalid credentials prefix the card number. For example, card 300000 gives
					// "#: 300000 - " followed by the localized message.
					onCashierDataArrive(null,"#: "+ cardNro +" - "+DcsSacoaUtils.getResourceString("error_login_invalid_credentials", mContext));
					break;
				case 2:
					onCashierDataArrive(null,DcsSacoaUtils.getResourceString("error_login_No_OpenTreasurySession", mContext));
					break;
				case 3:
					onCashierDataArrive(null,DcsSacoaUtils.getResourceString("error_login_InvalidTreasuryCashierId", mContext));
					break;
				// Any code outside 0 to 3 falls through to a fixed English message instead of a
				// localized one.
				default:
					onCashierDataArrive(null,"Undefined Error From server");
					break;
				}
		}
		catch(Exception e){
			onCashierDataArrive(null,"Cashier Data Failed. Response: "+jsonResponse+" -Exception: "+e.getMessage());
		}
		}
	}
	
}
