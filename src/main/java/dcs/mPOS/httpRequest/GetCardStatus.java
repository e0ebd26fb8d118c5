/*
 * Asks the server for one card's status code and reports it to a GetCardStatusListener as an int
 * plus a message. doInBackground returns the response object, which is a fixed {"cardStatus":"1"}
 * in demo mode, or records the failure. onPostExecute turns that into a single onResultArrive
 * call.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCardStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCardStatus extends AsyncTask<Void, Void, JSONObject>{

	private GetCardStatusListener mListener;

    private String status;
    private String cardNro;
    private Boolean errorFound =false;
	
    public GetCardStatus(String cardNumber) {
    	cardNro=cardNumber;
    }
     
    /**
     * Sets the listener that onResultArrive notifies; call it before execute.
     */
    public void GetCardStatusListener(GetCardStatusListener eventListener)
    {
	    mListener = eventListener;
	}
	
    public void onResultArrive(int resultCode,String resultMsg) {
    	if(mListener!=null){
    		mListener.onResultArrived(resultCode, resultMsg);
    	}
    	
    }
    
	@Override
	protected JSONObject doInBackground(Void... params) {
		
		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
		        JSONObject jsonResponse = new JSONObject("{\"cardStatus\":\"1\"}");
		        return jsonResponse;
			}catch(JSONException e){
				status=e.getMessage();
				errorFound=true;
				return null;
			}
		}else{
			// REAL VERSION
			JSONObject jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
	        	jsonParam.put("cardNumber",cardNro);
	        	
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_CARD_STATUS, jsonParam);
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
			// -1 is the code on every failure path, with the exception or lookup message in
			// resultMsg. A successful lookup passes an empty message instead.
			onResultArrive(-1,status);
		}else{
			try{
				if(jsonResponse.has("cardStatus")){
					// getInt also accepts a numeric string, so the demo value "1" arrives as 1. A
					// non-numeric value throws and is reported as -1.
					onResultArrive(jsonResponse.getInt("cardStatus"),"");
				}else{
					onResultArrive(-1,"Key cardStatus Not Found");
				}
			}catch(Exception e){
				onResultArrive(-1,e.getMessage());
			}
		}
				
	}
}
