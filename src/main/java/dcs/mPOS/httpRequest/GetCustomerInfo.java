/*
 * Looks up the customer registered to a card and returns a Customer or error text to a
 * GetCustomerInfoListener. doInBackground queries GET_CUSTOMER_INFO and records failures in status
 * and errorFound. onPostExecute interprets the response's success and registered flags. In demo
 * mode no request is made: doInBackground returns null, and onPostExecute builds the customer from
 * an inline sample instead.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.Customer;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCustomerInfoListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONObject;

public class GetCustomerInfo extends AsyncTask<Void, Void, JSONObject> {
	
	private GetCustomerInfoListener mListener;

    private Customer mCustomer;
    private String status;
    private String cardNro;
    private Boolean errorFound =false;
	
	public GetCustomerInfo(String cardNumber) {
		cardNro=cardNumber;
	}
	
	public void setCustomerInfoListener(GetCustomerInfoListener eventListener)
    {
	    mListener = eventListener;
	}
	
    public void onCustomerInfoArrive(Customer mCustomer, String error) {
    	if(mListener!=null){
    		mListener.onCustomerInfoArrive(mCustomer, error);
    	}
    }
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		
		if (DemoModeConfig.ENABLED) {
			return null;
		}else{
			// REAL VERSION
			JSONObject jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
	        	jsonParam.put("cardNumber",cardNro);
	        	
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_CUSTOMER_INFO, jsonParam);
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
		// This check must come before the errorFound and response handling, because in demo mode
		// the response is always null.
		if(DemoModeConfig.ENABLED){
			try{
				onCustomerInfoArrive(new ConvertFromJSon("{\"success\":\"true\",\"error\":\"\", \"registered\":\"true\", \"name\":\"dCustomer\",\"firstName\":\"Sacoa Guest\",\"lastName\":\"Customer\"}",false).toCustomer(),null);
			}catch(Exception e){
				onCustomerInfoArrive(null,e.getMessage());
			}
			return;
		}
		
		if(errorFound){
			onCustomerInfoArrive(null,status);
			return;
		}
		
		try{
			// getBoolean accepts a JSON boolean or the strings "true" and "false", and throws when
			// the key is missing.
			if(jsonResponse.getBoolean("success")){
				if(jsonResponse.getBoolean("registered")){
					mCustomer=new Customer();
					mCustomer = new ConvertFromJSon(jsonResponse.toString(),false).toCustomer();
					onCustomerInfoArrive(mCustomer,null);
				}
				else{ //Guest Customer
					// An unregistered card is not reported as a failure: it gets a null Customer
					// with an empty error string, while a registered card gets a Customer with a
					// null error.
					onCustomerInfoArrive(null,"");
				}
			}
			else{
				onCustomerInfoArrive(null,"Error Response from server: "+jsonResponse.getString("error"));
			}
		}catch(Exception e){
			onCustomerInfoArrive(null,"Exception: "+e.getMessage());
		}	
	}



}
