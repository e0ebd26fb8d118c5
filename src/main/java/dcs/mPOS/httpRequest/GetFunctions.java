/*
 * Loads the list of POS functions available to the logged-in cashier and passes them to a
 * GetFunctionsListener. doInBackground reads the cashier's card number from PosConfig.glb_Cashier,
 * so a cashier must have been stored there first; in demo mode it parses a fixed list instead.
 * onPostExecute either converts the array into Function objects or reports the recorded failure
 * through onFunctionArrive.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;
import android.util.Log;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetFunctionsListener;
import dcs.mPOS.utils.ConvertFromJSon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFunctions extends AsyncTask<Void, Void, JSONArray> {

	private GetFunctionsListener mListener;

    private ArrayList<Function> lstFunctions;
    private String status;
    private Boolean errorFound =false;
	
	/**
	 * Sets the listener that onFunctionArrive notifies. Set it before execute, because results are
	 * dropped while it is null.
	 */
	public void setGetProductsListener(GetFunctionsListener eventListener)
    {
	    mListener = eventListener;
	}
	
    /**
     * The first argument carries the error. An empty string means success and comes with the list;
     * both failure paths pass a null list.
     */
    public void onFunctionArrive(String result, ArrayList<Function> lstFunctions) {
    	if(mListener!=null){
    	  mListener.onFunctionArrive(result, lstFunctions);
    	}
    	
    }
	@Override
	protected JSONArray doInBackground(Void... params) {		
		
		// Demo mode touches neither the network nor glb_Cashier, so it needs no stored cashier.
		if (DemoModeConfig.ENABLED) {
			try{
		        JSONArray jsonResponse = new JSONArray("[ {\"functionName\":\"Card Transfer\",\"thumbUrl\":\"transfer\",\"functionId\":\"1\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, {\"functionName\":\"Consolidation\",\"thumbUrl\":\"consolidate\",\"functionId\":\"2\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, {\"functionName\":\"Roaming\",\"thumbUrl\":\"roaming\",\"functionId\":\"3\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, {\"functionName\":\"Zero Cards\",\"thumbUrl\":\"zero_cards\",\"functionId\":\"4\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, {\"functionName\":\"Return\",\"thumbUrl\":\"return_item\",\"functionId\":\"8\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"},{\"functionName\":\"Print Last Ticket\",\"thumbUrl\":\"printer_ico\",\"functionId\":\"9\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"},{\"functionName\":\"CAS Pay\",\"thumbUrl\":\"cas_pay\",\"functionId\":\"10\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"},{\"functionName\":\"CAS Play\",\"thumbUrl\":\"cas_play\",\"functionId\":\"17\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"},{\"functionName\":\"Game Play\",\"thumbUrl\":\"dr490\",\"functionId\":\"15\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"},{\"functionName\":\"CashPull\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"5\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, {\"functionName\":\"PayOut\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"6\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, {\"functionName\":\"Balance\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"7\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, {\"functionName\":\"RedemVoucher\",\"thumbUrl\":\"barcode_scanning\",\"functionId\":\"18\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"} ]");
				return jsonResponse;
			}catch(JSONException e){
				status="Demo: "+e.getMessage();
				errorFound=true;
				return null;
			}
		}else{
			// REAL VERSION
			JSONArray jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
	        	// If glb_Cashier is null, this line throws a NullPointerException. The catch
	        	// records it as a failure, just like a network error.
	        	jsonParam.put("userCardNumber",PosConfig.glb_Cashier.cardNro);
	        	
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_FUNCTIONS, jsonParam);
	        	jsonResponse = mRequest.execute_jArray();
	            return jsonResponse;
	            
	        } catch (Exception e) {
	        	status= e.getMessage();
	        	errorFound = true;
	        	return null;
	        }			
		}	
		
	}

	@Override
	protected void onPostExecute(JSONArray jsonResponse){
		super.onPostExecute(jsonResponse);
		if(errorFound){
			// Request failures get this prefix, while conversion failures below pass the bare
			// exception message.
			onFunctionArrive("Error from server: "+status,null);
		}else{
			try{
				lstFunctions=new ArrayList<Function>();
				lstFunctions = new ConvertFromJSon(jsonResponse.toString(),true).toFunctionsList();
				onFunctionArrive("",lstFunctions);
			}catch(Exception e){
				// The conversion error is written to the Android log before it is reported, so it
				// stays visible even when no listener is set.
				Log.e("@string/app_name", e.getMessage());
				onFunctionArrive(e.getMessage(),null);
			}
		}
	}
}
