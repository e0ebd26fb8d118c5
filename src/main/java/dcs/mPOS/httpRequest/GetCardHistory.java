/*
 * Fetches the usage history of one card as a list of CardHistoryRow and hands it to a
 * GetCardHistoryListener. doInBackground returns a JSON array and stores any failure in status and
 * errorFound. In demo mode the array is a fixed sample; otherwise it is the GET_CARD_HISTORY
 * response read with execute_jArray. onPostExecute checks errorFound before converting the array
 * and calls onCardAnalizeArrive exactly once, with either the rows or an error.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CardHistoryRow;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCardHistoryListener;
import dcs.mPOS.utils.ConvertFromJSon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardHistory extends AsyncTask<Void, Void, JSONArray>{

	private GetCardHistoryListener mListener;

    private ArrayList<CardHistoryRow> cardHistory;
    private String status;
    private String cardNro;
    private Boolean errorFound =false;
	
	public GetCardHistory(String cardNumber) {
		cardNro=cardNumber;
	}
	
	public void setGetProductsListener(GetCardHistoryListener eventListener)
    {
	    mListener = eventListener;
	}
	
    /**
     * Forwards to the listener's onCardHistoryArrive: the rows with success true and a null error,
     * or null rows with success false and a message. Nothing happens when no listener is set.
     */
    public void onCardAnalizeArrive(ArrayList<CardHistoryRow> cardHistoryRows, Boolean success,String error) {
    	if(mListener!=null){
    		mListener.onCardHistoryArrive(cardHistoryRows, success, error);
    	}
    	
    }
    
	@Override
	protected JSONArray doInBackground(Void... params) {
		
		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
		        JSONArray jsonResponse=new JSONArray("[{ \"dateTime\":\"2014/Jan/22 20:10:19\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"-1.5\"}, { \"dateTime\":\"2014/Jan/22 21:03:07\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Summer Pass\",\"amount\":\"-1.5\"}, { \"dateTime\":\"2014/Jan/22 22:40:03\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Bonus\",\"amount\":\"-1.2\"}, { \"dateTime\":\"2014/Jan/21 18:06:01\",\"entity\":\"No Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"0\"}, { \"dateTime\":\"2014/Jan/21 20:33:00\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Bonus\",\"amount\":\"-1.0\"}, { \"dateTime\":\"2014/Jan/18 21:52:15\",\"entity\":\"No Play\",\"description\":\"Fast & Furious\",\"counter\":\"\",\"amount\":\"0\"}, { \"dateTime\":\"2014/Jan/18 15:13:12\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"-1.5\"} ]");
				return jsonResponse;
			}catch(JSONException e){
				status= "Demo: Parse Error. Ex: "+e.getMessage();
				errorFound=true;
				return null;
			}
		}else{
			// REAL VERSION
			JSONArray jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
	        	jsonParam.put("cardNumber",cardNro);
	        	
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_CARD_HISTORY, jsonParam);
	        	// execute_jArray yields the response as a JSONArray, which is the array form the
	        	// converter in onPostExecute is given.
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
			onCardAnalizeArrive(null,false,status);
			// Every failure path in doInBackground returns null, so this early return keeps the
			// conversion below from running on that null.
			return;
		}
		
		try{
			cardHistory=new ArrayList<CardHistoryRow>();
			// The second constructor argument is true here and in the other requests whose
			// response is an array, and false where the response is a single object.
			cardHistory = new ConvertFromJSon(jsonResponse.toString(),true).toCardHistoryRowsList();
			onCardAnalizeArrive(cardHistory,true,null);
		}catch(Exception e){
			onCardAnalizeArrive(null,false,"Exception: "+e.getMessage());
		}	
	}
}
