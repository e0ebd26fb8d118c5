/*
 * Lets the user swipe a card on a USB reader, fetches that card's access-control transactions from
 * the CAS server and lists them. Picking a listed transaction either returns it to the calling
 * activity as a product to charge, or, when its amount is zero, shows a button that sends a
 * payment request for it. onCreate checks for the "function" extra and for CAS_URL, and onResume
 * builds the wait dialog and registers the reader listener. A card read shows the dialog and
 * starts the transactions request, and the request's callback fills the list and hides the dialog.
 * onPause removes the reader listener again, so reads are only handled while the activity is in
 * the foreground.
 */
package dcs.mPOS.functions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CASTransaction;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.dataAdapter.CASTrnAdapter;
import dcs.mPOS.eventListeners.CommitListener;
import dcs.mPOS.eventListeners.GetCasTransactionsListener;
import dcs.mPOS.httpRequest.CASGetTransactionsFunction;
import dcs.mPOS.httpRequest.CASPaymentFunction;
import dcs.mPOS.thirdPartyPayment.CASPayment;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class ControlAccessSystem extends Activity {
    // Components.
    private TextView txtCard;
    private ListView lstViewTrans;
    private BootstrapButton enableExit;
    
    //Objects.
    private MLog mLog;
    private Function mFunction;
    
    //Global Variables.
    private ProgressDialog pDialog;
    /**
     * Track1 string of the most recent valid card read; it is displayed formatted and sent as the
     * card number of the transactions request.
     */
    private String cardNro;
    private iReaderUSB usbReader;
    private CASTrnAdapter mAdapter;
	/**
	 * Backing list for mAdapter; clearList empties it in place, and setupList replaces it with the
	 * server's list.
	 */
	private ArrayList<CASTransaction> lstTrans;
	/**
	 * Set only by onTrnSelected from a list click; btnEnableExit sends this transaction's id.
	 */
	private CASTransaction selectedTrn;
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.func_cas_layout);
		setRequestedOrientation(PosConfig.ORIENTATION);
		
		// Get Components.
		this.txtCard = (TextView) findViewById(R.id.lblRoamingSwipeCard);
		this.lstViewTrans = (ListView) findViewById(R.id.listViewCasTransacctions);
		this.enableExit = (BootstrapButton) findViewById(R.id.btnExtPayment);
		enableExit.setVisibility(View.INVISIBLE);
		
		// Initialize log.
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		// The early returns below skip the creation of lstTrans at the end, so it stays null in
		// those cases; clearList checks for that.
		try{
            // If the intent has no extras bundle, this throws and lands in the catch block, which
            // shows the same stop message.
            mFunction = (Function)getIntent().getExtras().getSerializable("function");
            if (mFunction ==  null){
                txtCard.setTextColor(Color.RED);
                txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", ControlAccessSystem.this));
                mLog.e("Error Starting Function, Empty Function Intent.");
                return;
            }
            
			// Validate Configuration.
	        if(PosConfig.CAS_URL==null || PosConfig.CAS_URL.isEmpty()){
	        	this.txtCard.setTextColor(Color.RED);
				this.txtCard.setText("CAS Function Is Disabled. Configuration Missing.");
				mLog.e("CAS Function Is Disabled. Configuration Missing: CAS_URL");
				return;
	        }
		}catch(Exception e){
			txtCard.setTextColor(Color.RED);
            txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", ControlAccessSystem.this));
			mLog.e("Error Starting Function. " + e.toString());
		}
		
		this.lstTrans = new ArrayList<CASTransaction>();
	}
    
    @Override
    public void onBackPressed() {
    	// Result codes seen by the caller: 903 after back, 902 after the cancel button, and 901
    	// together with the product from addToCart.
    	this.setResult(903);
    	mLog.i("Back Button Pressed, Switching To Previous Activity");
    	super.onBackPressed();
    }
    
    @Override
	protected void onPause() {
    	// Removing the listener stops reads from reaching this activity while it is paused;
    	// onResume registers a new listener through initReader.
    	disableReading();
    	super.onPause();
	}
    
    @Override
    protected void onStop() {
    	// The dialog is dropped when the activity stops, and setWaitDialog builds a new one on the
    	// next resume.
    	if (pDialog != null){
    		pDialog.dismiss();
    		pDialog = null;
    	}
    	super.onStop();
    }
    
	@Override
	protected void onResume() {
		// Builds the dialog before the reader starts, because a valid read calls pDialog.show().
		setWaitDialog();
		try{
			// Validate Function Configuration.
			if(mFunction !=  null && PosConfig.CAS_URL!=null && !PosConfig.CAS_URL.isEmpty()){
				initReader();
			}else{
				txtCard.setTextColor(Color.RED);
				txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", ControlAccessSystem.this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
		}catch(Exception e){
			txtCard.setTextColor(Color.RED);
			txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", ControlAccessSystem.this));
			mLog.e("(Roaming) Unexpected Error Starting USB Reader: " + e.getMessage());
		}
		super.onResume();
	}
	
	// Button Click Listeners.
	public void btnCancel(View v){
    	mLog.d("Function Aborted by User.");
    	this.setResult(902);
    	finish();
    }
	
	public void btnEnableExit(View v){
		if (selectedTrn == null){
			Toast.makeText(this, "No Transaction Selected", Toast.LENGTH_LONG).show();
			return;
		}
		mLog.d("Exit Authorization Requested for trn: " + selectedTrn.id);
		try{
		// The payment request carries only the selected transaction's id.
		JSONObject trn = new JSONObject();
		trn.put("id", selectedTrn.id);
		sendPaymentRequest(trn);
		}catch(Exception e){
			txtCard.setTextColor(Color.RED);
            txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", getApplicationContext()));
			mLog.e("Commit CAS Payment Failed: " + e.getMessage());
		}
	}
	
	// Methods Listeners.
	public void setupList(ArrayList<CASTransaction> lstCasTransactions) {
        try{
        // The adapter wraps this same list object, so a later clearList on lstTrans changes what
        // the list view shows.
        lstTrans = lstCasTransactions;
        mAdapter = new CASTrnAdapter(ControlAccessSystem.this, lstTrans);
        lstViewTrans.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        }catch(Exception e){
			txtCard.setTextColor(Color.RED);
            txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", ControlAccessSystem.this));
            mLog.e("Error Loading Transactions List View : " + e.getMessage());
        }
        
        // The click handler reads lstTrans at click time, and entries with a non-null error only
        // show a toast instead of being selected.
        lstViewTrans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
    		     if (lstTrans.get(position).error != null){
    		    	 Toast.makeText(getApplicationContext(), "Current Transaction Is Disabled: " + lstTrans.get(position).error.toString(), Toast.LENGTH_LONG).show();
    		     }else{
    		    	 onTrnSelected(lstTrans.get(position));
    		     }
    			}
        });
	}
	
	public void clearList() {
		if(lstTrans == null){
			return;
		}
        // mAdapter is only set once setupList has run, and before that lstTrans is empty, so the
        // size check keeps notifyDataSetChanged off a null adapter.
        if(lstTrans.size() > 0){
        	lstTrans.clear();
        	mAdapter.notifyDataSetChanged();
        }
	}
	
	// Get Card.
	public void initReader() {
        // The reader reports a result code; the work is posted to the UI thread because it touches
        // views, the dialog and toasts.
        CardDataEventListener mListener = new CardDataEventListener() {            
            @Override
            public void onDataChange(final int result){
                 runOnUiThread(new Runnable() {                    
                    @Override
                    public void run() {
                        try{
                            switch (result) {
                            case 0:
                            	mLog.d("USB Reader: Valid Track1 Card: " + usbReader.getTrack1());
                            	cardNro = usbReader.getTrack1();
                            	txtCard.setTextColor(Color.BLACK);
                            	// Track1 is parsed as a number and shown with locale grouping, for
                            	// example "12345678" becomes "12,345,678" in an English locale. A
                            	// non-numeric track throws here, so the catch below skips the
                            	// dialog and the request.
                            	txtCard.setText(NumberFormat.getInstance().format(Double.parseDouble(cardNro)));
                                // The dialog is hidden again by the request callback in
                                // sendRequest, or by the error paths of getCASTransactions.
                                pDialog.show();
                                getCASTransactions(cardNro);
                                break;
                            case 1:
                            	mLog.i("USB Reader: " + usbReader.getStatus());
                                break;
                            case 2:
                            	mLog.i("USB Reader: " + usbReader.getStatus());
                                break;
                            case 3:
                            	mLog.e("USB Reader: " + usbReader.getStatus());
                                break;
                            case 4:
                            	txtCard.setText("");
                            	mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());
                                break;
                            case 6:
                            	Toast.makeText(getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
                            	mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
                                break;
                            default:
                                break;
                            }
                        }catch(Exception e){
                        	Log.e("USB Reader", "Failed at Roaming Activity. Ex: " + e.getMessage());
                        }
                    } 
                 });
                 // For the reader named "wintec", the device is opened again after every event it
                 // reports.
                 if (usbReader != null && usbReader.getReaderName().equals("wintec")){
                     usbReader.openDevice(); // Wintec Re-Enable.
                    }
             }
        };
        // The reader comes from SingletonReader together with this activity's listener and is then
        // started; disableReading later removes the listener.
        this.usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
        SingletonReader.startReader();
    }
	
	private void disableReading(){
        try{
            if (usbReader != null){
                usbReader.removeListener();
                mLog.d("USB Reader Disabled");
            }
        }catch(Exception ex){
        	mLog.e("disableReading Ex: " + ex.getMessage());
        }
    }
	
    // Get CAS Transactions Methods.
	public void getCASTransactions(String cardNro) {
		mLog.i("Starting Get CAS Transactions for Card: " + cardNro);
        try{
            // "-1" and an empty string are treated as a failed read. A null card number throws on
            // equals and is handled by the catch block.
            if (cardNro.equals("-1") || cardNro.isEmpty()){// Error.
                Toast.makeText(getApplicationContext(), "Invalid Card Number: " + cardNro, Toast.LENGTH_LONG).show();
                pDialog.hide();
                return;
            }
            
            JSONObject params = new JSONObject();
            params.put("cardNumber", cardNro);
            // The function id from the intent is sent along with the card number.
            params.put("functionId", mFunction.id);
            sendRequest(params);
        }catch(Exception e){
            pDialog.hide();
            Toast.makeText(getApplicationContext(), "Operation Failed, Please Check Logs: ", Toast.LENGTH_LONG).show();
            mLog.e("Get CAS Transactions Failed: " + e.getMessage());
        }
    }
	
	private void sendRequest(JSONObject jsonRequest) {
		CASGetTransactionsFunction cas = new CASGetTransactionsFunction(jsonRequest);
		cas.setFunctionListener( new GetCasTransactionsListener() {
			@Override
            public void onDataArrive(Integer result, String error, ArrayList<CASTransaction> lstCasTransactions) {
				// -1 shows a generic check-logs message, 0 loads the list, and any other code
				// shows the server's error text. Both failure branches clear the list, so
				// transactions of an earlier card can no longer be picked.
				switch (result) {
				case -1:
					clearList();
					txtCard.setTextColor(Color.RED);
					txtCard.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
					mLog.e("Get CAS Transactions. statusCode: " + result + " Failed: " + error);
					break;
				case 0:
					mLog.d("Get CAS Transactions Completed Succesfully. Card: " + txtCard.getText());
					setupList(lstCasTransactions);
					break;
				default:
					clearList();
					txtCard.setTextColor(Color.RED);
		            txtCard.setText("Error: " + error);
					mLog.e("Get CAS Transactions. statusCode: " + result + " Failed: " + error);
					break;
				}
				// Hides the dialog on every result, after the chosen branch has run.
				if (pDialog != null){
					pDialog.hide();
				}
			}
	});
	cas.execute();
	}
	
	// Send Transaction for Payment.
	private void sendPaymentRequest(JSONObject trn) {
		CASPaymentFunction cas = new CASPaymentFunction(trn);
		cas.setFunctionListener( new CommitListener() {
			@Override
	        public void onResultArrived(int result, String error) {
				// On code 0 the activity shows a success toast and finishes; codes 1 and others
				// only show the stop message and log the error.
				switch (result) {
					case 0:
						mLog.d("Get CAS Transactions Completed Succesfully. Card: " + txtCard.getText());
						Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("toastSuccess", getApplicationContext()), Toast.LENGTH_LONG).show();
						finish();
						break;
					case 1:
						txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", getApplicationContext()));
						mLog.e("CAS Payment Transactions Failed: " + error);
						break;
					default:
						txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", getApplicationContext()));
						mLog.e("CAS Payment Transactions Failed: " + error + "Unknow result code.");
						break;
				}
				
				if (pDialog != null){
					pDialog.hide();
				}
			}
	});
	cas.execute();
	}
    
    // Wait Progress Dialog.
 	public void setWaitDialog(){
 		// Dismisses any earlier dialog so repeated resumes do not leave several dialogs behind.
 		if(pDialog != null){
 			pDialog.dismiss();
 			pDialog = null;
 		}
 		
 		pDialog = new ProgressDialog(this);
 		pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data",ControlAccessSystem.this));
 		pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", ControlAccessSystem.this));
 		pDialog.setIndeterminate(true);
 		// Not cancelable, so the user cannot close it; only code hides it after a request ends.
 		pDialog.setCancelable(false);
 	}
 	
 	public void onTrnSelected(CASTransaction trn){
 		this.selectedTrn = trn;
 		// Amount is units times price. For example, 3 units at 1.5 give 4.5 and go to the cart,
 		// while 2 units at 0.0 give 0 and reveal the exit authorization button.
 		if(selectedTrn.units * selectedTrn.productPrice != 0){// Amount to pay: hide exit button and add to cart.
 		    this.enableExit.setVisibility(View.INVISIBLE);
 		    this.addToCart(selectedTrn);
 		}else{ // Nothing to pay: show exit authorization button.
 		    this.enableExit.setVisibility(View.VISIBLE);
 		}
 	}
    
	public void addToCart(CASTransaction selectedTrn){
        if(selectedTrn != null){
        	CASPayment extPayment = new CASPayment();
        	Intent resultIntent = new Intent();
        	
        	try{
        	// Product uses the transaction's id, name and price, with its units as the quantity;
        	// the other constructor arguments are fixed.
        	Product pd = new Product(selectedTrn.productId, selectedTrn.productName, 0.0, false, "test", selectedTrn.productPrice, selectedTrn.units.doubleValue(), false, false, false, false, false, false, 0);
        	        	
            // Add Parameters.
        	extPayment.setParam("id", selectedTrn.id.toString());
            extPayment.setParam("cardNumber", selectedTrn.cardNumber.toString());
            extPayment.setParam("totalTime", selectedTrn.minElapsed.toString());
            extPayment.setParam("extraTime", selectedTrn.minExtra.toString());
        	  
            pd.isDefaultCardSellProduct = false;
            pd.externalPayment = extPayment;
         
        	resultIntent.putExtra("product", pd);
        	// Hands the product to the caller under result code 901 and closes this activity.
        	setResult(901,resultIntent);
        	finish();
        	}catch(Exception e){
    			txtCard.setTextColor(Color.RED);
                txtCard.setText(DcsSacoaUtils.getResourceString("error_function_stop", getApplicationContext()));
    			mLog.e("Error Generating External Payment Product. E: " + e.getMessage());
        	}
        	
        }
    }
 	
}
