/*
 * Looks up a refund voucher by its code in the background and reports it to an optional listener.
 * The code is posted to the GET_REFUND_VOUCHER service, or a fixed demo voucher is returned, and
 * onPostExecute turns the body into a Refund_Voucher. Failures are carried from the background
 * thread to onPostExecute in status and errorFound.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Refund_Voucher;
import dcs.mPOS.eventListeners.GetVoucherListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVoucherInfo extends AsyncTask<Void, Void, JSONObject>{

	private String status;
	private Boolean errorFound = false;
	private String voucherCode;
	
	//EVENT LISTENER DECLARATION
	private GetVoucherListener mListener;
	
	public GetVoucherInfo(String voucherCode){
		this.voucherCode = voucherCode;
	}
	
	public void setListener(GetVoucherListener eventListener) {
		mListener = eventListener;
	}

	/**
	 * A null status message together with a voucher means success; on any failure the message is
	 * set and the voucher is null.
	 */
	public void onDataArrive(String statusMessage, Refund_Voucher voucherInfo) {
		if (mListener != null)
			mListener.onDataArrive(statusMessage, voucherInfo);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		if (DemoModeConfig.ENABLED){
			try {
				// The demo voucher is worth "10.00", is not redeemed and cannot be redeemed for
				// cash.
				return new JSONObject("{ \"amount\":\"10.00\", \"redeemed\":\"False\", \"redeemedableForCash\":\"False\" }");
			} catch (JSONException e) {
				this.status = "Demo: " + e.getMessage();
				errorFound = true;
				return null;
			}
		}

		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("voucherCode", this.voucherCode);
			HttpDcsRequest req = new HttpDcsRequest(PosConfig.GET_REFUND_VOUCHER, jsonParam);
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
			onDataArrive(this.status, null);
			return;
		}
		
		ConvertFromJSon cTool;
		try {
			cTool = new ConvertFromJSon(result.toString(),false);
			onDataArrive(null, cTool.toRefundVoucher());
		} catch (Exception e) {
			onDataArrive(e.getMessage(), null);
		}
	}

}
