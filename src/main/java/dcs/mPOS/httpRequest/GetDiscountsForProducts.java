/*
 * Requests the discounts that apply to a cart and delivers them as ProductDiscount objects to a
 * GetDiscountsListener. doInBackground serializes the CartList given to the constructor into the
 * lineItems parameter of GET_PRODUCTS_DISCOUNTS; in demo mode it parses a fixed sample instead.
 * onPostExecute converts the returned array. The callback takes the error first, and a null error
 * means the list is valid.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ProductDiscount;
import dcs.mPOS.eventListeners.GetDiscountsListener;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.ConvertToJSon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDiscountsForProducts extends AsyncTask<Void, Void, JSONArray> {

	private GetDiscountsListener mListener;
	private CartList carts;
	
	private String status;
	private Boolean errorFound =false;
	
	
	public GetDiscountsForProducts(CartList _carts){
		carts = _carts;
	}
	
	public void setListener(GetDiscountsListener eventListener){
	    mListener = eventListener;
	}
	
    public void onResultArrive(String errorMsg,ArrayList<ProductDiscount> discounts){
    	if(mListener!=null){
    	  mListener.onDataArrive(errorMsg, discounts);
    	}
    }
    
    @Override
	protected JSONArray doInBackground(Void... params) {
		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
		        JSONArray jsonResponse =new JSONArray(" [{\"amount\":0.6,\"description\":\"Super Discount\",\"id\":11},{\"amount\":0.2,\"description\":\"Mega Descuentos\",\"id\":12}]");
		        return jsonResponse;
			}catch(Exception e){
				status="Demo: "+e.getMessage();
				errorFound=true;
				return null;
			}
		}
		else{ //	REAL VERSION	
			JSONArray jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
				// The cart is serialized when the task runs, not when it is constructed, so
				// changes made to the CartList before execute are included. A failure while
				// serializing is caught and reported like a network error.
				jsonParam.put("lineItems",new JSONArray(ConvertToJSon.fromCommit(carts)));
				
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_PRODUCTS_DISCOUNTS, jsonParam);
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
			onResultArrive(status,null);
		}
		else{	
			try{
				ArrayList<ProductDiscount> discounts = new ConvertFromJSon(jsonResponse.toString(),true).toDiscountsList();
							
				onResultArrive(null,discounts);
							
			}catch(Exception e){
				// Conversion failures pass the bare exception message with no prefix, and that
				// message may be null.
				onResultArrive(e.getMessage(),null);
			}
		}	
	}

}
