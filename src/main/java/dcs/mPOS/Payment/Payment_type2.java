/*
 * Runs a credit card payment dialog that picks an authorizer from PosConfig.CREDITCARD_AUTHORIZER
 * on every resume. It checks that the configured USB reader matches the authorizer, registers an
 * authorization listener and starts the reader. An accepted JSON response is parsed into a
 * PaymentDetail, passed to the submit listener, and then the dialog is dismissed. A declined
 * response leaves the dialog open with the message shown. The authorizer and reader are released
 * on pause, stop, destroy or cancel, and before the manual-entry dialog opens, so each resume
 * builds a fresh authorizer.
 */
package dcs.mPOS.Payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.creditCard.IAuthorizer;
import dcs.mPOS.creditCard.Mercury_cc;
import dcs.mPOS.creditCard.NetePay_cc;
import dcs.mPOS.creditCard.TranCloud_cc;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.usbReader.DynamagUSB;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import org.json.JSONObject;

public class Payment_type2 extends DialogFragment  {

	private DcsPosSubmitListener submitListener;
	private OnCustomCancelListener cancelListener;
	private TextView lblPaymentTotal;
	private TextView lblMsg;
	private TextView lblSwipe;
	private ProgressBar progress;
	private DynamagUSB usbReader;
	private MLog mLog;
	private Paymode pm;
	private Double total;
	private String invoiceNro;
	/**
	 * Set only while an accepted response is parsed, and reset to null when parsing fails, so a
	 * non-null value means the payment is ready to submit.
	 */
	private PaymentDetail pmDetail;
	/**
	 * Created in onResume and nulled by closeAuthorizer, so each pause and resume cycle replaces
	 * it with a new instance.
	 */
	private IAuthorizer authorizer;
	
	public static Payment_type2 newInstance(String total,Paymode pm, String invoiceNro) {
		Payment_type2 df = new Payment_type2();
		Bundle args = new Bundle();
		args.putString("total", total);
		args.putString("invoiceNro", invoiceNro);
		args.putSerializable("paymode", pm);

		df.setArguments(args);
		return df;
	}

	public Payment_type2() {
		
	}

	public void setDcsPosSubmitListener(DcsPosSubmitListener eventListener) {
		this.submitListener = eventListener;
	}
	
	public void onCustomCancelListener(OnCustomCancelListener eventListener){
		this.cancelListener=eventListener;
	}
	
	/*
	 * Property: Create event to Cancel when payment is closing
	 */
	public void cancelListener(){
		if (this.cancelListener != null) {
			
			this.cancelListener.onCancel();
			
		}
	}

	/**
	 * Unlike finishTransaction, this only forwards the payment and leaves the dialog open.
	 */
	public void onPaymentSubmit(PaymentDetail pmDetail) {
		if (submitListener != null) {
			submitListener.onPaymentSubmit(pmDetail);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		v = inflater.inflate(R.layout.payment_type2, container, false);

		// The logger is created here because onResume runs after onCreateView and logs through
		// getTransInfo and initConfigFailed.
		mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		lblPaymentTotal = (TextView) v.findViewById(R.id.txtPaymentTotal);
		pm = (Paymode) getArguments().getSerializable("paymode");
 		// parseDouble throws NumberFormatException for a total that is not numeric, so the dialog
 		// fails to build.
 		total = Double.parseDouble(getArguments().getString("total"));
 		invoiceNro = getArguments().getString("invoiceNro");
		
		progress = (ProgressBar) v.findViewById(R.id.pbar_tranCloudAuth);
		lblMsg = (TextView) v.findViewById(R.id.swipcc);
		lblSwipe = (TextView) v.findViewById(R.id.lbl_CC_error);
		
		Button btnManual = (Button) v.findViewById(R.id.btnManualCC);
		btnManual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Stops the authorizer and the reader and opens the manual entry, whose payment goes
				// to this dialog's submit listener. The dialog stays open.
				closeAuthorizer();
				// The manual dialog gets the original total string from the arguments, not the
				// formatted label text.
				Manual_cc_payment manual = Manual_cc_payment.newInstance(getArguments().getString("total"), pm, invoiceNro);
				manual.setDcsPosSubmitListener(submitListener);
				manual.show(getFragmentManager(), "manual_cc");
			}
		});
		
		lblPaymentTotal.setText(PosConfig.MONEY_FORMAT.format(total));

		getDialog().setTitle(
				pm.name.toString() + " "
						+ DcsSacoaUtils.getResourceString("lblpayment", getActivity().getApplicationContext()));
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStop() {
		// closeAuthorizer null-checks and clears its fields, so the repeated calls from pause,
		// stop, destroy and cancel are harmless.
		closeAuthorizer();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeAuthorizer();
	}
	
	@Override
	public void onPause() {
		closeAuthorizer();
		super.onPause();
	}
	
	@Override  
    public void onCancel(DialogInterface dialog)   
    {
		closeAuthorizer();
        cancelListener();
        super.onCancel(dialog);           
    }
	
	@Override  
    public void onResume()   
    {

		// Matching ignores case. An unknown authorizer name creates nothing, and the dialog only
		// shows the total.
		switch (PosConfig.CREDITCARD_AUTHORIZER.toLowerCase()) {
		case "mercury": {
			
			// The shared reader is closed before a Mercury authorizer is created; the trancloud
			// case does not close it.
			SingletonReader.close();
			
			// Each authorizer needs its own reader: mercury needs "dynamag" and datacap needs
			// "syvivia". A mismatch cancels and closes the dialog.
			if( !PosConfig.USB_READER_NAME.toLowerCase().equals("dynamag") ){
				initConfigFailed();
			}else{
				authorizer = new Mercury_cc(getActivity().getApplicationContext(), getTransInfo());
				startAuthorizer();
			}
			break;
		}
		case "datacap": {
			
			SingletonReader.close();
			
			if( !PosConfig.USB_READER_NAME.toLowerCase().equals("syvivia") ){
				initConfigFailed();
			}else{
				authorizer = new NetePay_cc(getActivity() , getTransInfo());
				startAuthorizer();
			}
			break;
		}
		case "trancloud": {
			
			// TranCloud has no reader-name check; it only shows a connecting message before
			// starting.
			lblSwipe.setText(DcsSacoaUtils.getResourceString("cc_connecting_cc_device", getActivity().getApplicationContext()));
			authorizer = new TranCloud_cc(getActivity(), getTransInfo(), pm);
			startAuthorizer();
			
			break;
		}

		default:
			break;
		}
		
		super.onResume();
	}
	
    /**
     * dismiss() does not trigger onCancel, so the cancel listener is called here directly, and
     * only once.
     */
    private void initConfigFailed(){
    	Toast.makeText(getActivity().getApplicationContext(), "CC Init Failed, Wrong Reader For This Authorizer", Toast.LENGTH_LONG).show();
    	mLog.e("Config Error: Starting CC. Authorizer: "+PosConfig.CREDITCARD_AUTHORIZER +" Reader: "+PosConfig.USB_READER_NAME);
    	
    	cancelListener();
		dismiss();
    }

    private void closeAuthorizer() {
		
    	if( authorizer != null){
			authorizer.closeAuthorizer();
			authorizer = null;
		}
    	
    	if(usbReader != null){
    		usbReader.closeDevice();
    		usbReader = null;
    		mLog.d("USB Reader Disconnected");
    	}
	}
    
    /**
     * Releases only the USB reader and leaves the authorizer running, unlike closeAuthorizer.
     */
    private void disconnectReader() {
    	if(usbReader != null){
    		usbReader.closeDevice();
    		usbReader = null;
    		mLog.d("USB Reader Disconnected");
    	}
	}
	
	/*
	 * Property: Build the CCTransaction for the current invoice
	 * returns: CCTransaction FIlled Object
	 */
	public CCTransaction getTransInfo() {
		// Create transaction with Invoice details and total
		CCTransaction _transInfo = new CCTransaction();
		// readerType and gratuity are fixed at zero, and the charged amount is the dialog total.
		_transInfo.transType = CCTransaction.transTypeNames.credit.getName();
		_transInfo.readerType = 0;
		_transInfo.gratuity = 0.0;
		_transInfo.amount = this.total;
		// The invoice number serves as both the reference number and the invoice number of the
		// transaction.
		_transInfo.refNro = _transInfo.invoiceNro = this.invoiceNro;
		_transInfo.laneID = PosConfig.CREDITCARD_TERMINALID;
		this.total = _transInfo.amount;
		
		mLog.d("Staring Authorization. Invoice Nro: "+_transInfo.invoiceNro +" Type: "+_transInfo.transType+" Amount: "+_transInfo.amount);
		
		return _transInfo;
	}
	
	/*
	 * Property: Start Authorizer and Initialize Reader
	 */
	public void startAuthorizer(){
		
		// The listener is registered before initReader, so any response that arrives after the
		// reader starts reaches it.
		authorizer.SetDcsAuthorizationListener(new DcsAuthorizationListener() {

			@Override
			public void onResponseArrive(Boolean isAuthorized, String response) {
				
				// Handles either the reader init report or the authorization result;
				// an accepted JSON response is turned into a PaymentDetail and submitted
				
				if( PosConfig.USB_READER_NAME.toLowerCase().equals("syvivia") && response.toString().equals("init") ){ // Init report
					if (isAuthorized) {
						
						lblMsg.setText("Authorizer Ready");
						lblSwipe.setVisibility(View.VISIBLE);
						mLog.i("DataCap Init OK");
					}else{
						lblSwipe.setVisibility(View.INVISIBLE);
						lblMsg.setText("Authorizer Initialization Failed.");
						mLog.e("Authorizer Initialization Failed.");
					}
				}else{ // Authorization Result Message
					if( isAuthorized ){
						lblMsg.setText("Transaction Accepted...");
						mLog.i("Transaction Accepted...");
						// finishTransaction runs in finally only when the PaymentDetail was built;
						// when reading a JSON field throws, nothing is submitted. getString throws
						// when any key logged here is missing.
						try {
							JSONObject json = new JSONObject(response);
							// optString returns an empty string when AcctNo is absent, but each
							// getString key must be present or the catch block handles the
							// response as a parse error.
							String logData = "Transaction Details:  CmdStatus: "+json.getString("CmdStatus")+" - Card Nro: "+json.optString("AcctNo")+" - CardType: "+json.getString("CardType")+" - TranCode: "+json.getString("TranCode")+" - Purchase: "+json.getString("Purchase")+" - InvoiceNo: "+json.getString("InvoiceNo");
							
							if( json.has("AcqRefData"))
								logData += " - CC Trn ID: "+json.getString("AcqRefData");

							mLog.d( logData );

							// Crear PaymentDetail
							pmDetail = new PaymentDetail();
							pmDetail.paymentId = pm.id;
							// Amount and tendered come from the processor's Purchase value, not
							// from this.total. getDouble also parses numeric strings, so "25.00"
							// gives 25.0.
							pmDetail.amount = json.getDouble("Purchase");
							pmDetail.tendered = json.getDouble("Purchase");
							pmDetail.playcardNumber = "";
							
							pmDetail.creditCardNumber = json.optString("AcctNo");
							pmDetail.creditCardType = json.getString("CardType");
							pmDetail.creditCardDebugInfo = response;
							
							// The reference prefers AcqRefData, then RefNo, and falls back to a
							// fixed text when neither is present.
							if( json.has("AcqRefData"))
								pmDetail.creditCardAuthorizationReference = json.getString("AcqRefData");
							else if( json.has("RefNo"))
								pmDetail.creditCardAuthorizationReference = json.getString("RefNo");
							else
								pmDetail.creditCardAuthorizationReference = "No Reference Found";
							if( json.getString("TranCode") != null ){
								if( json.getString("TranCode").toLowerCase().equals("return") ){
									// devolucion
								}
							}
						}catch(Exception e){
							lblMsg.setText("Transaction Accepted. Unexpected Error on Processor Response, Check Logs.");
							mLog.e("Transaction Accepted, but Error show up Parsing Json Response. Ex: "+e.getMessage());
							pmDetail = null;
						}finally{
							
							if( pmDetail != null )
								finishTransaction();
						}
					}else{
						// A decline keeps the dialog open and appends the raw response, for
						// example "Transaction Declined" followed by the processor's text.
						mLog.e("Transaction Declined. Response: "+response);
						lblSwipe.setText("");
						try{
							lblMsg.setText("Transaction Declined");
							lblMsg.setText(lblMsg.getText().toString()+" "+response);
						}catch(Exception e){
							mLog.e("Transaction Declined. Error Getting TextResponse. Ex: "+response);
						}
					}
				}
			}
		});
		
		authorizer.initReader();
	}

	/**
	 * Dismissing the dialog leads to onPause and onStop, which release the authorizer after the
	 * payment has been forwarded.
	 */
	public void finishTransaction() {
		onPaymentSubmit(pmDetail);
		dismiss();
	}
}
