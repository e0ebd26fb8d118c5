package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetLogoTicketListener;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.MLog;

import org.json.JSONObject;

/**
 * Asks the server for the receipt logo named PosConfig.IMG_TICKET_NAME and stores it as
 * PosConfig.IMG_TICKET. The listener is called on success and on failure alike: "" when the logo
 * was read, the error text otherwise.
 */
public class GetLogoTicket extends AsyncTask<Void, Void, JSONObject> {

	private GetLogoTicketListener mListener;

	private MLog mLog;
	private String status;
	private Boolean errorFound = false;

	public GetLogoTicket(Context context) {
		mLog = new MLog(context, PosConfig.LOG_LEVEL, getClass().getSimpleName());
	}

	public void GetLogoTicketListener(GetLogoTicketListener eventListener)
	{
		mListener = eventListener;
	}

	public void onResultArrive(String result) {
		if(mListener!=null){
			mListener.onResultArrived(result);
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		if (DemoModeConfig.ENABLED) {
			//DEMO VERSION
			try{
				return new JSONObject(DemoModeConfig.PRINTER_LOGO);
			}catch(Exception e){
				status = "Demo: " + e.getMessage();
				errorFound = true;
				return null;
			}
		}else{
			// REAL VERSION
			try {
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("imageName", PosConfig.IMG_TICKET_NAME);

				HttpDcsRequest mRequest = new HttpDcsRequest(PosConfig.GET_LOGO_PRINTER, jsonParam);
				return mRequest.execute();

			} catch (Exception e) {
				status = e.getMessage();
				errorFound = true;
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject jsonResponse){
		super.onPostExecute(jsonResponse);
		if(errorFound){
			mLog.e("Get Printer Logo Failed: " + status);
			onResultArrive(status);
			return;
		}
		try{
			// getBase64logo sets PosConfig.IMG_TICKET itself and returns "".
			String result = new ConvertFromJSon(jsonResponse.toString(), false).getBase64logo();
			mLog.d("Printer Logo Loaded.");
			onResultArrive(result);
		}catch(Exception e){
			mLog.e("Get Printer Logo Failed: " + e.getMessage());
			onResultArrive(e.getMessage());
		}
	}
}
