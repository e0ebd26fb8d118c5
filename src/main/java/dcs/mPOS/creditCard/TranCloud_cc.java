/*
 * Runs a card payment through a remote service labelled "trancloud", working from one
 * PaymentDetail. A positive or zero amount goes through a payment authorization request, and a
 * negative amount goes through a return request. Each request runs asynchronously, and on success
 * its returned transaction id is polled through CheckTranCloudStatus. An approved result is turned
 * into a JSON response and printed, and the outcome is reported to the registered
 * DcsAuthorizationListener. Receipt printing walks the global printer list, and currentPrinter
 * records how far that walk has got.
 */
package dcs.mPOS.creditCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.eventListeners.GetAuthResultListener;
import dcs.mPOS.eventListeners.TranCloudStatusListener;
import dcs.mPOS.httpRequest.CheckTranCloudStatus;
import dcs.mPOS.httpRequest.GetPaymentAuthorization;
import dcs.mPOS.httpRequest.GetTrancloudPaymentReturn;
import dcs.mPOS.printer.MPrinter;
import dcs.mPOS.utils.MLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranCloud_cc implements IAuthorizer
{
	private Activity 				mActivity;
	private CCTransaction 			transInfo;
	private MLog 					mLog;
	private GetPaymentAuthorization	getPaymenAuth;
	private PaymentDetail 			pmDetail;
	private MPrinter 				mPrinter;
	/**
	 * Index into PosConfig.glb_Printers where the next print resumes; it starts at 0 and only ever
	 * increases within one instance.
	 */
	private int 					currentPrinter;
	private boolean 				authoizerReady;
	public Context					mContext;
	public  String 					status;
	/**
	 * Receives the final approved or declined outcome through onAuthorizationArrive.
	 */
	public DcsAuthorizationListener	mListener;
	
	
	/**
	 * Builds a fresh PaymentDetail from the transaction: amount, gratuity and invoice are copied
	 * over, paymode type id is fixed at 2, payment id comes from pm, and the card number is left
	 * null.
	 */
	public TranCloud_cc(Activity _activity, CCTransaction _transInfo, Paymode pm)
	{
		this.mActivity	= _activity;
		this.transInfo	= _transInfo;
		this.mLog		= new MLog(mActivity, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		this.pmDetail	= new PaymentDetail();
		
		this.pmDetail.playcardNumber 	= null;
		this.pmDetail.amount			= _transInfo.amount;
		this.pmDetail.gratuity			= _transInfo.gratuity;
		
		this.pmDetail.invoiceNro		= _transInfo.invoiceNro;
		this.pmDetail.paymodeTypeId		= 2;
		this.pmDetail.paymentId			= pm.id;
		
		this.authoizerReady				= true;
		
		this.currentPrinter				= 0;
	}
	
	
	/**
	 * Uses the given PaymentDetail as is and leaves transInfo unset; processTransaction reads only
	 * pmDetail, never its parameter.
	 */
	public TranCloud_cc(Activity Activity, PaymentDetail _pmDetail)
	{
		this.mActivity	= Activity;
		this.mLog		= new MLog(this.mActivity, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		this.pmDetail	= _pmDetail;
	}
	
	
	@Override
	public void SetDcsAuthorizationListener(DcsAuthorizationListener eventListener)
	{
		this.mListener = eventListener;
	}
	
	/**
	 * Forwards only when a listener is set; with no listener the outcome is dropped silently.
	 */
	@Override
	public void onAuthorizationArrive(Boolean isAuthorized, String response)
	{
		if(mListener != null)
		{
			mListener.onResponseArrive(isAuthorized, response);
		}
	}
	
	@Override
	public void initReader() 
	{
		// No card reader is involved, so starting the reader starts the whole transaction at once.
		this.processTransaction(this.transInfo);
	}
	
	/* No task for this Authorizer */
	@Override
	public void closeAuthorizer()
	{
	}
	
	@Override
	public boolean isAuthorizerReady()
	{
		return false;
	}

	@Override
	public void processTransaction(CCTransaction transInfo)
	{
		// The sign of the amount picks the flow: -5.00 goes to the return path, while 5.00 or 0
		// goes to the sale authorization.
		if(this.pmDetail.amount < 0)
		{
			// The return request is sent with the authorization reference set to the string "0".
			pmDetail.creditCardAuthorizationReference=0+"";
			voidSaleByRecordNo();
		}//if refund
		else
		{
			// The result arrives later in onCommitFinish; execute() below only starts the request.
			getPaymenAuth	= new GetPaymentAuthorization(pmDetail, mActivity, "trancloud");
			getPaymenAuth.setListener(new GetAuthResultListener() {
				
				@Override
				public void onCommitFinish(String result, Boolean success,
						Integer ccTrnId) {
					String status = result;
					try
					{
						if(success)
						{
							// Tendered is set to the full amount before polling, and auth type 1
							// marks the response as a Sale.
							pmDetail.tendered = pmDetail.amount;
							waitForCCResult(ccTrnId, 1);
						}
						else
						{
							mLog.e("Authorization Failed Result: " + status);
							onAuthorizationArrive(false, result);
						}
					}
					catch (Exception e) 
					{
						mLog.e("Error Authorization. Response: " + status + " Ex: " + e.getMessage());
						onAuthorizationArrive(false, e.getMessage());
					}
				}
			});
			
			getPaymenAuth.execute();
		}//if top up
	}
	
	@Override
	public void processTransactionManual(CCTransaction transInfo) {
		
	}

	@Override
	public void voidSaleByRecordNo() {
		// Mirrors the sale flow but uses the return request; on success auth type 2 makes the
		// response TranCode "Return".
		GetTrancloudPaymentReturn getPaymenReturn	= new GetTrancloudPaymentReturn(pmDetail, mActivity, "trancloud");
		getPaymenReturn.setListener(new GetAuthResultListener() {
			
			@Override
			public void onCommitFinish(String result, Boolean success,
					Integer ccTrnId) {
				String status = result;

				try
				{
					if(success)
					{
						pmDetail.tendered = pmDetail.amount;
						waitForCCResult(ccTrnId, 2);
					}
					else
					{
						mLog.e("Authorization Failed Result: " + status);
						onAuthorizationArrive(false, result);
					}
				}
				catch (Exception e) 
				{
					mLog.e("Error Authorization. Response: " + status + " Ex: " + e.getMessage());
					onAuthorizationArrive(false, e.getMessage());
				}
				
			}
		});
		
		getPaymenReturn.execute();
		
	}

	@Override
	public void creditVoidSaleByRecordNro() throws Exception {
		throw new Exception("Method not Implemented");
	}

	@Override
	public void VoiceAuth(String authCode) throws Exception {
		throw new Exception("Method not Implemented");
	}

	@Override
	public void debitSale() throws Exception {
		throw new Exception("Method not Implemented");
	}

	@Override
	public void debitReturn() throws Exception {
		throw new Exception("Method not Implemented");
	}

	@Override
	public void adminBatchClose() throws Exception {
		throw new Exception("Method not Implemented");
		
	}

	@Override
	public void adminBatchSummary() throws Exception {
		throw new Exception("Method not Implemented");
		
	}
	
	/**
	 * A null or zero ccTrnId fails immediately with "No ccTrnId Returned". Otherwise the status
	 * check runs with its own ProgressDialog: result code 0 counts as approved and builds, prints
	 * and returns the response, and any other code counts as declined.
	 */
	private void waitForCCResult(final Integer ccTrnId, final Integer intAuthType)
	{
		if(ccTrnId != null && ccTrnId != 0)
		{
			TranCloudStatusListener mListener = new TranCloudStatusListener() 
			{
				@Override
				public void onResultArrived(int resultCode, String resultMsg, JSONObject trnData) 
				{
					if(resultCode == 0)
					{//Approved
						
						JSONObject response = getJsonResponseAndPrint(trnData, pmDetail, ccTrnId, intAuthType);
						
						onAuthorizationArrive(true, response.toString());
					}
					else
					{//Declined
						
						if(trnData != null && trnData.has("printData") && !trnData.isNull("printData"))
						{
							try 
							{
								// For a declined transaction only the first printData entry is
								// printed, and a print failure is logged without changing the
								// reported result.
								printTicket(trnData.getJSONArray("printData").getString(0));//Only the first ticket
							} catch (Exception ex) {
								mLog.e("Print Declined Ticket Failed. Ex: " + ex.getMessage());
							}
						}
						
						onAuthorizationArrive(false, resultMsg);
					}
				}
			};
			
			new CheckTranCloudStatus(mActivity, ccTrnId, 0, (ProgressDialog) new ProgressDialog(mActivity), mListener)
						.execute();
		}
		else
		{//ERROR.- 
			onAuthorizationArrive(false, "No ccTrnId Returned");
		}
	}
	
	
	/**
	 * Fields missing from trnData become "" for CardType and " " for AcctNo and CmdStatus. If any
	 * step throws, the error is logged and the object is returned with only the keys added before
	 * the failure.
	 */
	private JSONObject getJsonResponseAndPrint(JSONObject trnData, PaymentDetail pmDetail, Integer ccTrnId, Integer authType)
	{
		JSONObject response = new JSONObject();
		
		try
		{
			String toPrint = "";
			
			response.put("Purchase"			, pmDetail.amount.toString());
			response.put("AcqRefData"		, ccTrnId.toString());
			response.put("InvoiceNo"		, pmDetail.invoiceNro);
			
			if(authType == 1)
				response.put("TranCode"	, "Sale");
			else
				response.put("TranCode"	, "Return");
			
			if(trnData.has("cardType"))
				response.put("CardType"			, trnData.getString("cardType"));
			else
				response.put("CardType"			, "");
			
			if(trnData.has("creditCardNumber"))
				response.put("AcctNo"			, trnData.getString("creditCardNumber"));
			else
				response.put("AcctNo"			, " ");
			
			if(trnData.has("status"))
			{
				
				response.put("CmdStatus"		, trnData.getString("status"));
				
			}
			else
				response.put("CmdStatus"		, " ");
			
			if(trnData != null && trnData.has("printData") && !trnData.isNull("printData"))
			{
				JSONArray printData = trnData.getJSONArray("printData");
				
				// Joins the first two printData entries, shortening each signature line and
				// separating them with a line of underscores. With fewer than two entries,
				// getString(1) throws, so nothing is printed and no printData key is added.
				toPrint	=  printData.getString(0).replace("x_______________________________________", "x____________________________") + "\r\n\r\n" +
				"_____________________________" + "\r\n\r\n " + 
				printData.getString(1).replace("x_______________________________________", "x____________________________") + "\r\n\r\n";
				
				printTicket(toPrint);
			}
			
			// Stays "" when trnData has no printData.
			response.put("printData"			, toPrint);
			
		}
		catch (Exception ex)
		{
			mLog.e("CC Trn Approved, Get Response Failed. Ex: " + ex.getMessage());
		}
		
		return response;
	}
	
	
	/**
	 * Prints to each non-kitchen printer from currentPrinter onward, connecting, printing and
	 * closing for each one. A failure closes that printer and stops the loop without advancing the
	 * index, so the next call starts again at the failed printer. Because the index is never
	 * reset, a second call after all printers succeeded prints nothing.
	 */
	private void printTicket(String printData)
	{
		int amtPrinters	= PosConfig.glb_Printers.size();
		
		if(PosConfig.PRITNER_ENABLED)
		{
			// The loop ends on currentPrinter reaching the printer count, not on i, so every
			// branch below must either advance currentPrinter or break.
			for (int i = this.currentPrinter; this.currentPrinter < amtPrinters; i++) 
			{
				
				DcsPrinter mDcsPrinter = PosConfig.glb_Printers.get(this.currentPrinter);
				
				//Validate Printer, is not Kitchen
				if(!mDcsPrinter.isKitchen)
				{
					try 
					{
						mPrinter	= new MPrinter(mDcsPrinter);
						mLog.d("Printer Initialized, Name: " + mDcsPrinter.name + " Printer Status: " + mPrinter.status);
						
						mLog.d("Connecting to Printer. Status: " + mPrinter.status);
						mPrinter.connect();
						mLog.d("Sending Data, Print Status: " + mPrinter.status);
						mPrinter.print(printData);
						mPrinter.closeConnection();
						mPrinter = null;
						
						this.currentPrinter++;
					} 
					catch (Exception ex)
					{
						if(!PosConfig.DEBUG_MODE)
						{
							mLog.e("Print Receipt Failed: " + ex.getMessage());
						}
						mLog.e("Print Receipt Failed, on DebugMode. Exception: " + ex.getMessage());
						if(mPrinter != null)
						{
							try
							{
								mPrinter.closeConnection();
							}
							catch(Exception closeEx)
							{
								mLog.d("Printer Close Bluetooth EX: " + closeEx.getMessage());
							}
						}
						mPrinter = null;
						break;
					}
				}
				else
				{
					mLog.d("Printer ( " + mDcsPrinter.name + " ) Skipped, because is Kitchen.");
					this.currentPrinter++;
				}
			
				// An extra close after each printer; any exception it raises is logged at debug
				// level and ignored.
				try
				{
					this.mPrinter.closeConnection();
				}
				catch(Exception ex)
				{
					mLog.d("Printer Close Bluetooth EX: " + ex.getMessage());
				}
			}
		}
		else
		{
			// The toast needs mContext; the printing itself needs only PosConfig.
			Toast.makeText(this.mContext, "Printer Disabled", Toast.LENGTH_LONG).show();
			mLog.d("Pritner Disabled, No Receipt");
		}
	}

	

}
