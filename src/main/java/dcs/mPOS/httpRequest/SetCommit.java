/*
 * Commits a finished sale to the server as an Android background task and reports a result code
 * and message to an optional listener. The constructor copies the payment list. doInBackground
 * then moves voucher payments out of that copy into a comma-separated id list. It then serializes
 * the remaining payments along with the cart lines, cashier, device, invoice number and discount
 * ids. onPostExecute maps the reply to a code: 0 for success and -1 for local failures or
 * malformed replies.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.CommitListener;
import dcs.mPOS.utils.ConvertToJSon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCommit extends AsyncTask<Void, Void, JSONObject>{

	private String status;
	private Boolean errorFound = false;
	private String jsonCart;
	private ArrayList<PaymentDetail> lstPayments;
	private String invoiceNumber;
	private String disccountsIdList;
	
	//EVENT LISTENER DECLARATION
	private CommitListener mListener;
	
	public SetCommit(String jsonCart, ArrayList<PaymentDetail> lstPayments, String invoiceNumber, String disccountsIdList){
		this.jsonCart = jsonCart;
		// The list is copied because extractVouchersCodes clears and refills it, and copying
		// leaves the caller's list untouched.
		this.lstPayments =new ArrayList<PaymentDetail>(lstPayments);
		this.invoiceNumber = invoiceNumber;
		this.disccountsIdList = disccountsIdList;
	}
	
	public void setCommitListener(CommitListener eventListener) {
        mListener = eventListener;
    }

	public void onCommitFinish(int resultCode, String message) {
		if (mListener != null)
			mListener.onResultArrived(resultCode, message);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		if (DemoModeConfig.ENABLED){
			try {
				return new JSONObject("{\"resultCode\":\"0\",\"error\":\"Commit Completed Successfully\"}");
			} catch (JSONException e) {
				this.status = "Demo: Parse Error. Ex: " + e.getMessage();
				errorFound = true;
				return null;
			}
		}

		try {
			// This has to run before the payments are serialized below, since it removes the
			// voucher entries that are sent separately under vouchers.
			String vouchersId = extractVouchersCodes();
			
			JSONObject lineItems = new JSONObject();
			lineItems.put("lineItems",new JSONArray(this.jsonCart));
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("transactionCart", lineItems);
			jsonParam.put("payment", new JSONArray(ConvertToJSon.fromPaymetDetailsList(lstPayments)));
			jsonParam.put("operatorId", PosConfig.glb_Cashier.id);
			jsonParam.put("posName", PosConfig.glb_Device.deviceName);
			jsonParam.put("invoiceNumber",this.invoiceNumber);
			jsonParam.put("discountsApplied", this.disccountsIdList);
			jsonParam.put("vouchers", vouchersId);
			
			HttpDcsRequest req = new HttpDcsRequest(PosConfig.SET_COMMIT, jsonParam);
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
			onCommitFinish(-1, this.status);
			return;
		}
		
		try {
			// getInt also accepts the quoted "0" in the demo reply.
			int resultCode = result.getInt("resultCode");
			if (resultCode == 0){
				onCommitFinish(0, result.toString());
				return;
			} 
			// A nonzero resultCode needs an errorCode. That code is passed on to the listener with
			// the error text, or with an empty string when that text is absent.
			if (!result.has("errorCode")){
				onCommitFinish(-1, "errorCode Missing");
				return;				
			}
			onCommitFinish(result.getInt("errorCode"), result.optString("error"));
		} catch (Exception e) {
			onCommitFinish(-1, "Commit Failed. Response: " + result.toString() + "  - Exception: " + e.getMessage());
		}
	}

	/**
	 * Payments with paymodeTypeId 4 are reduced to their voucherId, and all others are kept. For
	 * payments [cash, voucher A12, voucher B7] it returns "A12,B7" and leaves only the cash
	 * payment; with no vouchers it returns "".
	 */
	private String extractVouchersCodes(){
		ArrayList<PaymentDetail> payments = new ArrayList<PaymentDetail>(this.lstPayments);
		this.lstPayments.clear();
		Integer cant = payments.size();
		String aux = "";
		for (int x=0;x<cant;x++){
			if (payments.get(x).paymodeTypeId == 4){ //Vouchers
				aux += payments.get(x).voucherId + ",";
			} else
				this.lstPayments.add(payments.get(x));
		}
		// Drops the trailing comma left by the loop.
		if (aux.length() > 0)
			aux = aux.substring(0, aux.length()-1);
		return aux;
	}
}
