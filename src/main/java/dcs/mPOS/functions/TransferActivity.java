/*
 * Runs a card-to-card transfer screen: the operator supplies a source card, either typed and
 * confirmed with Enter or read from the USB reader, then reads a different destination card, and
 * commits both to the server. onCreate loads the Function extra, and if it is missing the screen
 * is left disabled. onResume starts the shared reader only when that Function exists, and onPause
 * detaches the listener again. Reader events are moved onto the UI thread and routed into the
 * source or destination field. btnCommit packs both cards with the device name and operator id
 * into JSON, and sendRequest reacts to the returned resultCode.
 */
package dcs.mPOS.functions;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetJsonResultListener;
import dcs.mPOS.httpRequest.SetFunction;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import org.json.JSONObject;

public class TransferActivity extends Activity {

	// Loger Instance
	private MLog mLog;
	// Function Reference Variable
	private Function mFunction;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Card Reader Layout
	private EditText txtSourceCard;
	/**
	 * A TextView, not an EditText, so the user cannot type into it; in this class it is filled
	 * only from reader events in initReader.
	 */
	private TextView txtDestCard;
	private TextView lblInstrucction;
	/**
	 * Enabled by initReader once a destination card that differs from the source has been read.
	 */
	private BootstrapButton btnSubmit;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		DcsSacoaUtils.changeLanguage(getApplicationContext(),PosConfig.Language);
		setContentView(R.layout.func_transfer_layout);

		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);

		// Create Logger
		mLog = new MLog(getApplicationContext(),PosConfig.LOG_LEVEL,getClass().getSimpleName());

		// Set Layout Objects
		txtSourceCard =(EditText) findViewById(R.id.txtCardSource);
		txtDestCard =(TextView) findViewById(R.id.txtCardDestination);
		lblInstrucction = (TextView) findViewById(R.id.lbl_transferInstrucction);
		btnSubmit = (BootstrapButton) findViewById(R.id.btnCommit);

		// Initial prompt asks for the source card; inputSourceCard replaces it with the
		// destination prompt.
		lblInstrucction.setText(DcsSacoaUtils.getResourceString("lbl_SwipeCardSource", getApplicationContext()));

		// getExtras() returns null when the intent carries no extras, so that case throws here and
		// ends in the catch below, with the same disabled screen as a null Function.
		try {	
			// Get Function Intent
			mFunction = (Function) getIntent().getExtras().getSerializable("function");


			// mFunction stays null in this branch, which also makes onResume skip starting the
			// reader.
			if (mFunction == null){
				lblInstrucction.setTextColor(Color.RED);
				lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				txtSourceCard.setEnabled(false);
				hideSoftKeyboard();
				mLog.e("Error Starting Function, Empty Function Intent.");
			}

		} catch (Exception e) {
			txtSourceCard.setEnabled(false);
			hideSoftKeyboard();
			lblInstrucction.setTextColor(Color.RED);
			lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("Error Starting Function. "+e.toString());
		}


		// On Key enter pressed listener for Text Edit
		txtSourceCard.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If Enter Key pressed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Only ACTION_DOWN is handled, so a single press is not processed again on key
					// release.
					inputSourceCard(txtSourceCard.getText().toString());

				}
				return false;
			}
		});





	}




	@Override
	public void onBackPressed() {		   
		// The result code must be set before finishing, or the calling activity never receives it.
		setResult(903);
		finish();	
		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}


	@Override
	protected void onPause() {
		// Detaching the listener keeps reader events from updating this screen while it is in the
		// background.
		disableReading();

		super.onPause();
	}




	@Override
	protected void onResume() {

		try{
			// onResume runs after onCreate and on every return to the foreground, so the listener
			// removed in onPause is registered again here.
			if (mFunction != null){
				initReader();
			}else{
				txtSourceCard.setTextColor(Color.RED);
				txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
		}catch(Exception e){
			txtSourceCard.setTextColor(Color.RED);
			txtSourceCard.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("(Transfer Card) Unexpected Error Starting USB Reader: "+e.getMessage());
		}

		super.onResume();
	}





	/**
	 *  Command called when "Commit" Button is pressed, this methos is called by On-Click 
	 *  Layout Defined Listener 
	 *  LAYOUT: Transfer
	 *  Commit Button, On-click = "btnCommit"
	 * @param v: layout view clicked
	 */
	public void btnCommit(View v){
		mLog.d("Start Transfer, Source: "+txtSourceCard.getText()+" Destination: "+txtDestCard.getText());
		try{
			JSONObject func = new JSONObject();
			func.put("sourceCard", txtSourceCard.getText());
			func.put("destCard", txtDestCard.getText());
			// A null glb_Device or glb_Cashier throws here and is caught below, which shows the
			// failure toast instead of sending anything.
			func.put("mPosName", PosConfig.glb_Device.deviceName);
			func.put("operatorId", PosConfig.glb_Cashier.id);
			sendRequest(func);
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Operation Failed, Please check Log Files.", Toast.LENGTH_LONG).show();
			mLog.e("Card Trasfer Failed: "+e.getMessage());
		}
	}

	/**
	 *  Command called when "BtnCancel" is pressed, this method is called by on-click 
	 * Layout defined listener
	 * @param v
	 */
	public void btnCancel(View v){
		mLog.d("Function Aborted by User.");
		finish();
	}


	private void sendRequest(JSONObject jsonRequest) {
		// The listener is registered before execute() is called, so the result handler is in place
		// before the request starts.
		SetFunction setFunction = new SetFunction(jsonRequest,PosConfig.SET_FN_CARDTRANSFER);
		setFunction.setFunctionListener(new GetJsonResultListener() {

			@Override
			public void onCommitFinish(JSONObject result,Boolean succes) {

				try {
					// VALIDATE RESPONSE.
					if (result.has("resultCode")){
						int resultCode = result.getInt("resultCode");

						//Check Response.
						switch(resultCode){
						case (0):  // OK , CLOSING FUNCTION
							Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()),Toast.LENGTH_LONG ).show();
							mLog.d("Card Transfer Succesfully, Source: "+txtSourceCard.getText()+" Destination: "+txtDestCard.getText());
							finish();
							break;
						case (1):// Invalid Source Card	
							mLog.e("Card Trasfer Failed. Invalid Source Card . Response: "+ result);
							lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_invalid_source_card",getApplicationContext()));
							break;
						case (2): // Invalid Destination Card
							mLog.e("Card Trasfer Failed. Invalid Destination Card . Response: "+ result);
							lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_invalid_destination_card",getApplicationContext()));
							break;
						}
					}else{
						mLog.e("Card Trasfer Failed. No resultCode Found. Response: "+ result);
						lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()));
					}
				} catch (Exception e) {
					// A null result also lands here, because result.has throws before any code can
					// be read.
					mLog.e("Card Trasfer Failed. No resultCode Found. Response: "+ result+"Ex: "+e.getMessage());
					lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()));
				}

			}
		});
		setFunction.execute();

	}



	/**
	 * Starts the USB card reader and handles its status events, setting the read card
	 * into the source or destination field.
	 */


	public void initReader(){
		// Every view update is posted through runOnUiThread, so it runs on the UI thread whichever
		// thread calls onDataChange.
		CardDataEventListener mListener  = new CardDataEventListener() {

			@Override
			public void onDataChange(final int result) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try{
							// Check Status of the reader
							switch (result) {
							case 0: // Valid card read

								mLog.d("USB Reader: Valid Track1 Card: "+usbReader.getTrack1());
								// If Source Card is empty
								if(txtSourceCard.getText().toString().trim().length() == 0 ){
									if (!txtDestCard.getText().toString().equals(usbReader.getTrack1())){
										inputSourceCard(usbReader.getTrack1());
									}else{
										showDuplicatedCardError();
									}
								}else{
									if (!txtSourceCard.getText().toString().equals(usbReader.getTrack1())){
										txtDestCard.setText(usbReader.getTrack1());
										btnSubmit.setEnabled(true);
									}else{
										showDuplicatedCardError();
									}
								}				
								break;
							case 1:
								mLog.i("USB Reader: "+usbReader.getStatus());
								break;
							case 2:
								mLog.i("USB Reader: "+usbReader.getStatus());
								break;
							case 3:
								mLog.e("USB Reader: "+usbReader.getStatus());
								break;
							case 4: // Invalid track information
								// Clearing the source means the next valid read is routed to the
								// source again by the empty check above.
								txtSourceCard.setText("");
								mLog.e("USB Reader: Invalid Track Information. Status"+usbReader.getStatus());
								break;
							case 6: // Unsupported card type
								Toast.makeText(getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
								mLog.e("Unsuported RFID Type. "+usbReader.getStatus());
								break;

							default:
								break;
							}				
						}catch(Exception e){
							Log.e("USB Reader","Failed at TransferActivity. Ex: "+e.getMessage());
						}
					}
				});

				// Open The Device again.
				if (usbReader != null){
					// Reopening happens only for the reader named "wintec". It runs on the
					// callback's own thread right after the UI work is posted, without waiting for
					// that work to finish.
					if(usbReader.getReaderName().equals("wintec"))
						usbReader.openDevice();
				}

			}

		};
		// The instance is kept in usbReader so that disableReading can detach this listener when
		// the activity pauses.
		usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();
	}






	//UTILS

	private void disableReading() {
		try{	
			if (usbReader != null){
				usbReader.removeListener();
				mLog.d("USB Reader Disabled");
			}
		}catch(Exception ex){
			mLog.e("disableReading Ex: "+ex.getMessage());
		}

	}


	private void showDuplicatedCardError() {
		Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("error_source_Dest_SameCard",getApplicationContext()),Toast.LENGTH_LONG).show();
	}


	/**
	 * Used by both the Enter key and the first reader read. Disabling the field locks the source
	 * in, so later input can only go to the destination.
	 */
	private void inputSourceCard(String cardNro) {
		txtSourceCard.setText(cardNro);
		hideSoftKeyboard();
		lblInstrucction.setText(DcsSacoaUtils.getResourceString("lbl_SwipeDestination", getApplicationContext()));
		txtSourceCard.setEnabled(false);
	}


	private void hideSoftKeyboard() {
		// ALWAYS_HIDDEN keeps the keyboard from reappearing when the window regains focus, while
		// hideSoftInputFromWindow closes a keyboard that is already open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams. SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm  = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSourceCard.getWindowToken(), 0);

	}




}
