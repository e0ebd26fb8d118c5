/*
 * Fetches the totals for the current cart as an Android background task and passes them to an
 * optional listener. doInBackground either builds a local demo reply or posts the cart lines,
 * applied discount ids and device name through HttpDcsRequest. Errors raised there are not
 * reported directly; they are stored in status and errorFound. onPostExecute then reads those
 * fields on the main thread and converts the returned body into TransactionTotals, so each outcome
 * goes through onResultArrive once.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TransactionTotals;
import dcs.mPOS.eventListeners.TransTotals_ResultListener;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.ConvertToJSon;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTransactionTotals extends AsyncTask<Void, Void, JSONObject>{
	private String status;
	private Boolean errorFound = false;
	private CartList carts;
	private String disccountsIdList;
	
	//EVENT LISTENER DECLARATION
	private TransTotals_ResultListener mListener;
	
	public GetTransactionTotals (CartList carts, String disccountsIdList){
		this.carts = carts;
		this.disccountsIdList = disccountsIdList;
	}
	
	public void setListener(TransTotals_ResultListener eventListener) {
        mListener = eventListener;
    }

	/**
	 * Drops the result when no listener has been set, so setListener has to be called before the
	 * task completes.
	 */
	public void onResultArrive(Boolean isSuccess, String errorMessage,
			TransactionTotals data) {
		if (mListener != null)
			mListener.onRequestFinish(isSuccess, errorMessage, data);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		if (DemoModeConfig.ENABLED){
			try {
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put("subtotal1",carts.getTotal().toString());
				jsonResponse.put("subtotal2",carts.getTotal().toString());
				jsonResponse.put("totalDiscount","0");
				jsonResponse.put("invoiceNumber","0");
				// Demo tax is the total times TAX_RATE, and the amount to pay adds the total back;
				// a total of 10 with a rate of 0.25 gives "2.5" and "12.5".
				jsonResponse.put("totalTax",Double.toString(carts.getTotal().doubleValue() * DemoModeConfig.TAX_RATE.doubleValue()));
				jsonResponse.put("totalToPay",Double.toString((carts.getTotal().doubleValue() * DemoModeConfig.TAX_RATE.doubleValue()) + carts.getTotal().doubleValue()));
				return jsonResponse;				
			} catch (Exception e) {
				this.status = "Demo: " + e.getMessage();
				errorFound = true;
				return null;
			}
		}

		try {
			// The converted cart lines are sent twice, once nested under transactionCart and once
			// at the top level.
			JSONArray items = new JSONArray(ConvertToJSon.fromCommit(carts));
			JSONObject jsonParam = new JSONObject();
			JSONObject lineItems = new JSONObject();
			lineItems.put("lineItems",items);
			jsonParam.put("transactionCart",lineItems);
			jsonParam.put("lineItems",items);
			jsonParam.put("discountsApplied",this.disccountsIdList);
			jsonParam.put("posName",PosConfig.glb_Device.deviceName);
			HttpDcsRequest req = new HttpDcsRequest(PosConfig.GET_TRANS_TOTALS, jsonParam);
			return req.execute();
		} catch (Exception e) {
			this.status = e.getMessage();
			errorFound = true;
			return null;
		}
	}
	
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (errorFound){
			onResultArrive(false, this.status, null);
			return;
		}
		ConvertFromJSon cTool;
		try {
			// Result is null only on paths that set errorFound, so here it is the body object from
			// HttpDcsRequest or the demo object.
			cTool = new ConvertFromJSon(result.toString(),false);
			onResultArrive(true,"",cTool.toTransTotals());
		} catch (Exception e) {
			onResultArrive(false, e.getMessage(), null);
		}
	}

}
