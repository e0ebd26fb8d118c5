/*
 * Zeroes a batch of cards. The USB reader adds each distinct card number to a list, and tapping a
 * row removes it from that list. Commit first authenticates through TPIGetAuth, which shows a
 * blocking progress dialog and stores empId and token in PosConfig.glb_tpiConfig. Only after a
 * successful login does InitZeroCards send the collected list through TPIZeroCards and close the
 * screen on success. The cards list is shared state: it backs the ListView's adapter, and it is
 * read by the reader handler, the row-tap handler and the final request. onResume starts the
 * reader only when the Function extra was loaded, and onPause detaches it.
 */
package dcs.mPOS.functions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.RoamingResponse;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.eventListeners.RoamingStatusListener;
import dcs.mPOS.eventListeners.TPIAuthListener;
import dcs.mPOS.httpRequest.TPIGetAuth;
import dcs.mPOS.httpRequest.TPIZeroCards;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.HelpMenu;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZeroCardsActivity extends Activity {

	// Loger Instance
	private MLog mLog;
	// Function Reference Variable
	private Function mFunction;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Layout Objects
	private BootstrapButton btnCommit;
	private ListView listCard_View;
	/**
	 * Shows the connection progress and error text, including error messages returned by the
	 * zero-cards request.
	 */
	private TextView txtInfo;
	// TPI Layout Dialog
	private ProgressDialog pDialog;

	// Card LIstView
	private List<String> cards ;
	
	
	/**
	 * Wraps the same cards list object, so any change to cards followed by notifyDataSetChanged
	 * refreshes the ListView.
	 */
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(),PosConfig.Language);
		setContentView(R.layout.func_zerocards_layout);
		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);
		// Creat Logger
		mLog = new MLog(getApplicationContext(),PosConfig.LOG_LEVEL,getClass().getSimpleName());
		// Set layout Objects
		listCard_View = (ListView) findViewById(R.id.listCards); 
		btnCommit = (BootstrapButton) findViewById(R.id.btnCommit);
		txtInfo = (TextView) findViewById(R.id.lblZeroCardSwipeCard);

		// Set Waiting dialog
		setWaitDialog();

		// Setup the card list
		setupCardList();


		// A missing extras bundle makes getExtras() return null, so it throws and is handled by
		// the same catch as any other start failure.
		try {	
			// Get Function Intent
			mFunction = (Function) getIntent().getExtras().getSerializable("function");
			if (mFunction == null){
				// Update Layout
				txtInfo.setTextColor(Color.RED);
				txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}

		} catch (Exception e) {
			// Update Layout
			txtInfo.setTextColor(Color.RED);
			txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("Error Starting Function. "+e.toString());
		}


	}



	//MENU
	// Get Inflater
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}


	// Listen for Item Selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the help item is handled here; other items go to the default handling.
		if (id == R.id.action_menu_help) {
			HelpMenu help = new HelpMenu(this,DcsSacoaUtils.getResourceString("help_Zero",this));
			help.ShowHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {

		try{
			if (mFunction != null){
				// The reader starts only when the Function extra loaded; otherwise the error text
				// is shown and cards cannot be collected.
				initReader();
			}else{
				// Update Layout
				txtInfo.setTextColor(Color.RED);
				txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
		}catch(Exception e){
			// Update Layout
			txtInfo.setTextColor(Color.RED);
			txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("(Zero Cards) Unexpected Error Starting USB Reader: "+e.getMessage());
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		disableReading();

		super.onPause();
	}

	@Override
	public void onBackPressed() {		   
		// The result has to be set before super.onBackPressed finishes the activity, or the caller
		// does not receive it.
		setResult(903);
		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}


	/**
	 *  Command called when "Commit" Button is pressed, this methos is called by On-Click 
	 *  Layout Defined Listener 
	 *  LAYOUT: Zero Cards
	 *  Commit Button, On-click = "btnCommit"
	 * @param v: layout view clicked
	 */
	public void btnCommit(View v){
		mLog.d("Starting Zero Cards, "+cards.size()+" Cards Selected.");
		try{
			JSONObject func = new JSONObject();
			func.put("functionId", 4);
			// Start TPI
			TPILogin();
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Operation Failed, Please check Log Files.", Toast.LENGTH_LONG).show();
			mLog.e("Zero Cards Failed: "+e.getMessage());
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


	/**
	 * Starts the USB card reader and handles its status events, adding each new card
	 * read to the card list.
	 */


	public void initReader(){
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

								// Duplicates are detected by exact string match. For example,
								// swiping A, B, then A again leaves the list as [A, B] and shows
								// the already-selected toast.
								if(!cards.contains(usbReader.getTrack1())){
									cards.add(usbReader.getTrack1());
									btnCommit.setEnabled(true);
									mAdapter.notifyDataSetChanged();
								}else{
									Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("error_cardAlreadySelected",getApplicationContext()),Toast.LENGTH_LONG).show();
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
							// Unlike the transfer screen, invalid track data is only logged here;
							// the list is left unchanged.
							case 4: // Invalid track information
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
							Log.e("USB Reader","Failed at ZeroCards Activity. Ex: "+e.getMessage());
						}
					}
				}); 

				// Open The Device again.
				if (usbReader != null){
					// For the "wintec" reader, the device is reopened after each event so it can
					// keep reading.
					if(usbReader.getReaderName().equals("wintec"))
						usbReader.openDevice();
				}

			}

		};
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


	
	
	private void setupCardList(){
		cards = new ArrayList<String>();
		
		// Each row inflates view_card_nro and writes the card number into its cardNroLisdt
		// TextView.
		mAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.view_card_nro,R.id.cardNroLisdt,cards);
		listCard_View.setAdapter(mAdapter);

		// Tapping a card removes it from the list
		listCard_View.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int idx, long id) {
				// The adapter is backed by cards, so the tapped position is also the list index.
				// For example, tapping position 1 in [A, B, C] leaves [A, C]; removing the last
				// card disables commit.
				cards.remove(idx);
				mAdapter.notifyDataSetChanged();
				if (cards.size() <= 0){
					btnCommit.setEnabled(false);
				}
			}
		});
	}
	
	
	
	//TPI
	//AUTHORIZE
	private void TPILogin(){

		// Passing null resets the dialog to its default loading title.
		showDialog(null);
		txtInfo.setText(DcsSacoaUtils.getResourceString("lbl_title_engine_connecting",this));
		mLog.i("Starting TPI Auth for Zero Cards.");
		TPIGetAuth tpiAuthRequest = new TPIGetAuth();
		tpiAuthRequest.setListener(new TPIAuthListener() {

			@Override
			public void onRequestFinish(Boolean succes,String errorMsg, TPIAuthResponse response) {
				// The dialog is hidden first, whatever the outcome, so it never stays on screen
				// after the callback.
				hideDialog();

				if (!succes){
					mLog.e("TPI Auth Failed: "+errorMsg);
					txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",getApplicationContext()));
				}else{
					// The response is read only when the request itself succeeded; a failed
					// request is reported through errorMsg.
					if(response.authorized){
						// Success
						PosConfig.glb_tpiConfig.empId = response.empId;
						PosConfig.glb_tpiConfig.token = response.token;
						mLog.d("TPI Login Success For Emp ID:"+response.empId);
						txtInfo.setText(DcsSacoaUtils.getResourceString("lbl_title_engine_connected",getApplicationContext()));

						InitZeroCards();

					}else{
						// Error
						mLog.e("TPI Login Failed Failed: "+response.errorMsg+" Code: "+response.errorCode);
						txtInfo.setText(DcsSacoaUtils.getResourceString("error_function_stop",getApplicationContext()));
					}
				}
			}
		});
		tpiAuthRequest.execute();
	}

	
	
	//ZERO SELECTED CARDS
	private void InitZeroCards(){
		
		// Sends the current contents of cards, including every removal made by tapping rows.
		TPIZeroCards tpi_zeroCards = new TPIZeroCards(cards);
		tpi_zeroCards.setListener(new RoamingStatusListener() {
			
			@Override
			public void onResultArrived(String errorMsg, RoamingResponse response) {
				// The engine's error is shown and the cards stay listed.
				if (errorMsg != null){
					mLog.e("Zero Cards Failed: "+errorMsg);
					txtInfo.setTextColor(Color.RED);
					txtInfo.setText(errorMsg);
					return;
				}
				Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()),Toast.LENGTH_LONG ).show();
				// The count logged is the list size at the moment the success callback runs.
				mLog.d("Zero Cards Completed Succesfully, "+cards.size()+" Card deleted.");
				ZeroCardsActivity.this.finish();
				
			}
		});
		tpi_zeroCards.execute();
	}




	//DIALOGS --------------------
	private void hideDialog(){
		// dismiss() keeps the same dialog object so showDialog can reuse it.
		if (this.pDialog != null)
			this.pDialog.dismiss();
	}

	public void setWaitDialog(){
		// The old reference is dropped and a new dialog is built. It is non-cancelable, so the
		// user cannot dismiss it while the login request is running.
		if (pDialog != null){
			pDialog = null;
		}
		this.pDialog = new ProgressDialog(this);
		this.pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data",this));
		this.pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait",this));
		this.pDialog.setIndeterminate(true);
		this.pDialog.setCancelable(false);
	}

	private void showDialog(String txt){
		if (this.pDialog != null){

			// A null title restores the default one, since an earlier call may have set a custom
			// title on the reused dialog.
			if (txt != null)
				this.pDialog.setTitle(txt);
			else
				this.pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data",this));

			this.pDialog.show();
		}
	}






}
