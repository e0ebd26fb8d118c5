/*
 * Looks up one card's data on a background thread and delivers it to a GetCardBalanceListener as a
 * Card. In demo mode doInBackground parses a fixed sample response; otherwise it posts the card
 * number to the GET_CARD_ANALYZE endpoint. Any failure is recorded in status and errorFound
 * instead of being thrown. onPostExecute runs after doInBackground on the UI thread, reads those
 * two fields first and converts the response only when no error was recorded. Set the listener
 * before execute, because the result is dropped when none is set.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.Card;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCardBalanceListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCardAnalyze extends AsyncTask<Void, Void, JSONObject> {
	
	private GetCardBalanceListener mListener;

    private Card mCard;
    private String status;
    private String cardNro;
    /**
     * Only doInBackground sets this. onPostExecute uses it to choose the failure path, where
     * status holds the message.
     */
    private Boolean errorFound =false;
	
	public GetCardAnalyze(String cardNumber) {
		cardNro=cardNumber;
	}
	
	public void setGetProductsListener(GetCardBalanceListener eventListener)
    {
	    mListener = eventListener;
	}
	
    /**
     * Forwards the outcome: either a Card with success true and a null error, or a null Card with
     * success false and a message.
     */
    public void onCardAnalizeArrive(Card mCard, Boolean success,String error) {
    	if(mListener!=null){
    		mListener.onCardBalanceArrive(mCard, success, error);
    	}
    	
    }
    
	@Override
	protected JSONObject doInBackground(Void... params) {
		
		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
		        JSONObject jsonResponse = new JSONObject("{\"cardNro\": \"333\" ,\"status\": \"O\",\"credits\": \"100\",\"bonus\":\"200\",\"courtesy\": \"300\",\"minutes\": \"60\",\"tickets\": \"0\",\"passports\": [{ \"id\": \"10\",\"name\": \"LaserTag\", \"qty\": \"5\",\"enabled\": \"true\" },{ \"id\": \"12\",\"name\": \"Mini Golf\", \"qty\": \"6\",\"enabled\": \"true\" },{ \"id\": \"13\",\"name\": \"Free Video\", \"qty\": \"3\",\"enabled\": \"true\" },{ \"id\": \"14\",\"name\": \"Unlimited Action Games\", \"qty\": \"8\",\"enabled\": \"true\" },{ \"id\": \"22\",\"name\": \"Coaster Ride\", \"qty\": \"1\",\"enabled\": \"true\" },{ \"id\": \"18\",\"name\": \"Ferris Wheel Ride\", \"qty\": \"12\",\"enabled\": \"true\" },{ \"id\": \"87\",\"name\": \"Dodgem Car\", \"qty\": \"1\",\"enabled\": \"true\" }]}");
		        return jsonResponse;
			}catch(JSONException e){
				status= "Demo: Parse Error. Ex: "+e.getMessage();
				errorFound=true;
				return null;
			}
		}else{
			// REAL VERSION
			JSONObject jsonResponse;
			try {
				JSONObject jsonParam =new JSONObject();
	        	jsonParam.put("cardNumber",cardNro);
	        	
	        	HttpDcsRequest mRequest= new HttpDcsRequest(PosConfig.GET_CARD_ANALYZE, jsonParam);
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
			onCardAnalizeArrive(null,false,status);
		}
		else{
			try{
				mCard=new Card();
				// If the response is null but no exception was raised, toString throws here, so
				// the catch reports it as a failure instead of letting it crash the UI thread.
				mCard = new ConvertFromJSon(jsonResponse.toString(),false).toCard();
				onCardAnalizeArrive(mCard,true,null);
			}catch(Exception e){
				onCardAnalizeArrive(null,false,"Exception: "+e.getMessage());
			}
		}		
	}

}
