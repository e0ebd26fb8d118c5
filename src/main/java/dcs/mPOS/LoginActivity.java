/*
 * Runs the cashier login screen: a card swipe (or, in demo mode, a fixed code) is checked by a
 * remote cashier lookup, and a successful login chains two more loads, first the function list and
 * then the product pages. Only after both loads report success is the main POS activity started
 * with their results. The USB card reader is started in onResume, stops delivering events in
 * onPause and is closed in onDestroy. Pending requests are cancelled in onStop. One progress
 * dialog, built in onCreate, is shown and hidden around each request.
 */
package dcs.mPOS;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.class_folder.Cashier;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ProductsPagesSet;
import dcs.mPOS.eventListeners.GetFunctionsListener;
import dcs.mPOS.eventListeners.GetProductsListener;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.eventListeners.LoginCashierListener;
import dcs.mPOS.fragments.SubmitZendeskTicket;
import dcs.mPOS.httpRequest.GetCashier;
import dcs.mPOS.httpRequest.GetFunctions;
import dcs.mPOS.httpRequest.GetProducts;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.math.RoundingMode;
import java.util.ArrayList;

public class LoginActivity extends FragmentActivity {

	/**
	 * loginSwipeCard_swipe shows the card number being validated and is cleared on failure;
	 * txtInfo collects status lines through showResult.
	 */
	private TextView loginSwipeCard_swipe, txtInfo;
	/**
	 * Request tasks are kept in fields only so that stopAllThreads can cancel them when the
	 * activity stops.
	 */
	private GetCashier getCashier;
	private GetProducts productsTask;
	private GetFunctions functionsTask;
	/**
	 * Results of the two loads, held until StartMainPOS passes them to the next activity.
	 */
	private ProductsPagesSet pageSet;
	private ArrayList<Function> listFunctions;
	/**
	 * Both flags must be true before StartMainPOS proceeds; onResume and validateUser clear them
	 * so each login reloads both lists.
	 */
	private Boolean functionsLoaded = false, productsLoaded = false;
	/**
	 * Stays null until initReader obtains the shared reader, and goes back to null in
	 * disconnectReader.
	 */
	public iReaderUSB usbReader = null;
	private MLog mLog;
	private ProgressDialog pDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language is applied before setContentView so the layout inflates with the configured
		// strings.
		DcsSacoaUtils.changeLanguage(this.getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.login_layout);

		// The screen is set up only when the current orientation matches the configured one;
		// otherwise the activity only requests that orientation, and the views, logger and dialog
		// stay unset.
		if(DcsSacoaUtils.getScreenOrientation(this) == PosConfig.ORIENTATION){
			DcsSacoaUtils.setAutoOrientationEnabled(this.getApplicationContext(), false);
			
			// With two fraction digits, rounding UP makes 1.231 format as 1.24.
			if(PosConfig.MONEY_FORMAT != null)
				PosConfig.MONEY_FORMAT.setRoundingMode(RoundingMode.UP);
			
			if(DemoModeConfig.ENABLED){
				Button btnLogin = (Button) findViewById(R.id.btnLogin);
				btnLogin.setVisibility(View.VISIBLE);
			}

			loginSwipeCard_swipe = (TextView) findViewById(R.id.login_txtSwipeCard_login);
			txtInfo = (TextView) findViewById(R.id.txtInfo);
			mLog = new MLog(getApplicationContext(),PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The dialog must exist before any swipe, because validateUser, getFunctions and
			// getProducts call show and hide on it without checking.
			setWaitDialog();
		}
		else
			setRequestedOrientation(PosConfig.ORIENTATION);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logs, menu);
		return true;
	}

	/**
	 * A value with two addresses joined by a semicolon is split into two recipients; the email
	 * intent from the logger is wrapped in a chooser and started with request code 1.
	 */
	private void sendLogsByEmail(String emailAddress){
		if(emailAddress == null || emailAddress.isEmpty()){
			Toast.makeText(this, "No Default Support Email Configured. ", Toast.LENGTH_LONG).show();
			return;
		}

		String[] emails = emailAddress.split(";");

		try{
			startActivityForResult(Intent.createChooser(mLog.sendEmail("Store ID: " + PosConfig.STOREID + " Prefix: " + PosConfig.PREFIX + " mPos: " + PosConfig.glb_Device.deviceName, emails), "Pick an Email provider"), 1);
		}catch(Exception e){ 
			mLog.e("Can not Send Log Files. Ex: " + e.getMessage());
			Toast.makeText(this, "Can Not Send Logs", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens a support ticket dialog; if the ticket cannot be created, the callback falls back to
	 * emailing the logs to the default support address.
	 */
	private void sendZendeskTicket(){
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();
		fragMgr.findFragmentByTag("ZendeskTicket");

		SubmitZendeskTicket newTicket = new SubmitZendeskTicket();
		
		newTicket.setResultListener(new GetResultListener(){
			@Override
			public void onCommitFinish(String result, Boolean success) {
				if(success){
					mLog.e("Zendesk Ticket Created. ");
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("support_msg_ticket_created",getApplicationContext()), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("support_msg_ticket_creating_failed",getApplicationContext()), Toast.LENGTH_LONG).show();
					mLog.e("Can Not Create Zendesk Ticket. Using Default Email to Send Logs ");
					sendLogsByEmail(PosConfig.SUPPORT_DEFAULT_EMAIL);
				}
			}
		});

		newTicket.show(ft, "ZendeskTicket");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The support ticket flow is used only when a support email is configured; otherwise logs
		// go straight to the default address.
		switch(item.getItemId()){
		case R.id.send_logs:
			if(PosConfig.SUPPORT_EMAIL == null)
				sendLogsByEmail(PosConfig.SUPPORT_DEFAULT_EMAIL);
			else		
				sendZendeskTicket();
		}

		return super.onOptionsItemSelected(item);
	}

	public void setWaitDialog(){
		try{	
			if(pDialog != null)
				pDialog = null;

			// Not cancelable, so the user cannot dismiss it while a request is still running.
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
			pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);

		}catch(Exception ex){
			mLog.e("Error Creating WaitDialog. Ex: " + ex.getMessage());
			Toast.makeText(this, DcsSacoaUtils.getResourceString("error_CheckLogs",this), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The reader is closed before the dialog is dismissed; disconnectReader only acts if this
		// activity still holds a reader reference.
		disconnectReader();

		if(pDialog != null){
			pDialog.dismiss();
			pDialog = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		try
		{
			//Clear Login Screen
			txtInfo.setText("");
			loginSwipeCard_swipe.setText("");
			
			functionsLoaded = false; productsLoaded = false;
			
			// The reader is re-acquired on every resume, matching disableReading in onPause.
			initReader();
		}catch(Exception e){}
		super.onResume();
	}

	@Override
	protected void onPause() {
		disableReading();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		stopAllThreads();
		super.onStop();
	}

	public void btnLoginByCode(View v){
		// Sends the fixed card number "3" through the same validation path as a swiped card.
		validateUser("3");
	}

	public void initReader()
	{	
		// Without a configured reader name the screen cannot be used, so it reports the error and
		// closes itself.
		if(PosConfig.USB_READER_NAME == null)
		{
			loginSwipeCard_swipe.setText(DcsSacoaUtils.getResourceString("error_Reader_disabled", this));
			txtInfo.setText("");
			showResult(DcsSacoaUtils.getResourceString("error_noReaderName", this));
			mLog.e("No Value for USB_READER_NAME, reader will be disabled. ");
			// Later calls see an empty string rather than null and skip this branch.
			PosConfig.USB_READER_NAME = "";

			// Reader is needed. Exit
			finish();
			return;
		}

		CardDataEventListener mListener = new CardDataEventListener()
		{
			@Override
			public void onDataChange(final int statusID) {
					// Reader events can arrive off the main thread, so all view and Toast work is
					// posted to the UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								// Reader status codes
								switch(statusID)
								{
								// Only status 0 starts a login, using the track 1 data; the other
								// handled codes only log or clear the card field, and unlisted
								// codes are ignored.
								case 0:
									if(usbReader != null)
										validateUser(usbReader.getTrack1());
									break;
								
								case 2:									
									loginSwipeCard_swipe.setText("");
									if(usbReader != null)
										mLog.i("USB Reader: " + usbReader.getStatus());
									break;
									
								case 1:
									if(usbReader != null)
										mLog.i("USB Reader: " + usbReader.getStatus());
									break;
								
								case 4:
									if(usbReader != null)
										mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());
									break;
									
								case 3:
									if(usbReader != null)
										mLog.e("USB Reader: " + usbReader.getStatus());
									break;
									
								case 6:
									Toast.makeText(getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
									mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
									break;
								}
							}
							catch(Exception e)
							{
								Log.e("USB Reader", "Failed at LoginActivity. Ex: " + e.getMessage());
							}
						}
					});					
					
					// For the reader named "wintec", the device is reopened after every event on
					// the listener's own thread, possibly before the posted UI work has run.
					if(usbReader != null && usbReader.getReaderName().equals("wintec"))
						usbReader.openDevice();
			}
		};
		
		// The reader instance is shared through SingletonReader; this listener receives its events
		// until disableReading removes it.
		usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();
	}
	
	private void disableReading(){
		try{
			if(usbReader != null)
			{
				// Only the listener is removed, so the device stays open while the activity is
				// paused.
				usbReader.removeListener();
				mLog.d("USB Reader Disabled");
			}
			
		}catch(Exception ex){
			mLog.e("disableReading Ex: " + ex.getMessage());
		}
	}
	
	private void disconnectReader(){
		try{
			if(usbReader != null)
			{
				SingletonReader.close();
				usbReader = null;
				mLog.d("USB Reader Disconnected");
			}
		}catch(Exception ex){
			mLog.e("disconnectReader Ex: " + ex.getMessage());
		}
	}

	private void validateUser(String cardNro)
	{
		// A null value or "-1" counts as an unreadable card and stops here without any request.
		if(cardNro == null || cardNro.equals("-1"))
		{
			Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("error_invalid_card", getApplicationContext()), Toast.LENGTH_LONG).show();
			return;
		}
		
		mLog.d("USB Reader: Valid Track1 Card: " + cardNro);		
		
		loginSwipeCard_swipe.setText(cardNro);
		txtInfo.setText("");
		// Flags are cleared so a second swipe cannot reuse results from an earlier login.
		functionsLoaded = false; productsLoaded = false;

		getCashier = new GetCashier(cardNro,this.getApplicationContext());

		// Shown before the request runs; every branch of the callback, including the exception
		// path, hides it again.
		pDialog.show();
		getCashier.setLoginCashierListener(new LoginCashierListener(){

			@Override
			public void onCashierDataArrive(Cashier cashierData,String error) {

				try{
					if(cashierData != null){
						// The cashier is stored in the global config for later screens, and is
						// reset to null on every failure path.
						PosConfig.glb_Cashier = (Cashier)cashierData;

						mLog.i("User Logged In. Cashier: " + cashierData.loginName + " - Card Nro: " + PosConfig.glb_Cashier.cardNro + " - Cashier ID: " + PosConfig.glb_Cashier.id);
						showResult("User Logged In. Cashier: " + PosConfig.glb_Cashier.loginName);
						pDialog.hide();
						// A successful login starts the chain: functions, then products, then
						// StartMainPOS.
						getFunctions();
					}
					else{
						mLog.i("Log In Cashier Failed. Result: " + error);
						loginSwipeCard_swipe.setText("");
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
						PosConfig.glb_Cashier = null;
						pDialog.hide();
					}
				}
				catch(Exception ex){
					loginSwipeCard_swipe.setText("");
					PosConfig.glb_Cashier = null;
					pDialog.hide();
					mLog.e("Error Validating Cashier Data. Ex: " + ex.getMessage());
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()), Toast.LENGTH_LONG).show();
				}
			}

		});

		getCashier.execute();
	}

	private void StartMainPOS()
	{
		// Because the loads run in sequence, this check passes only from the products callback
		// after functions have already succeeded.
		if(functionsLoaded && productsLoaded)
		{
			Intent in = new Intent(this, MainPOS.class);
			Bundle b = new Bundle();
			try{
				// These extra keys are the names the receiving activity must use to read the two
				// lists.
				b.putSerializable("pageSet", pageSet);
				b.putSerializable("jsonFunctionList", listFunctions);
				in.putExtras(b);
				startActivity(in);
			}
			catch(Exception e){
				showResult(DcsSacoaUtils.getResourceString("error_CheckLogs",this));
				mLog.e("Error Creating Intent: " + e.getMessage());
			}
		}
	}

	/**
	 * Called only after functions load successfully; a failure here leaves productsLoaded false,
	 * so the main screen never opens.
	 */
	private void getProducts(){

		productsTask = new GetProducts();
		pDialog.show();

		productsTask.setGetProductsListener(new GetProductsListener()
		{
			@Override
			public void onProductsArrive(String result,ProductsPagesSet pagesSet) {
				try{
					if(result == "")
					{
						pageSet = pagesSet;
						// For example, a set with 3 pages appends "3 Pages Loaded" to the info
						// text.
						showResult(pagesSet.pages.size() + " Pages Loaded");
						mLog.d(pagesSet.pages.size() + " Pages Loaded");
						productsLoaded = true;
						pDialog.hide();
						StartMainPOS();
					}
					else
					{
						showResult("Products Load Failed. Program Aborted");
						mLog.e("Products Load Failed." + result);
						productsLoaded = false;
						pDialog.hide();
					}
				}
				catch(Exception ex){
					productsLoaded = false;
					pDialog.hide();
					mLog.e("Error Getting Products. Ex: " + ex.getMessage());
					showResult("Products Load Failed. Program Aborted");
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()), Toast.LENGTH_LONG).show();
				}
			}
		});

		productsTask.execute();
	}

	private void getFunctions(){

		functionsTask = new GetFunctions();
		pDialog.show();

		functionsTask.setGetProductsListener(new GetFunctionsListener()
		{
			@Override
			public void onFunctionArrive(String result,ArrayList<Function> FunctionList) {
				try{
					if(result == "")
					{
						listFunctions = FunctionList;
						showResult(listFunctions.size()  + " Functions Loaded Successfully");
						mLog.d(listFunctions.size() + " Functions Loaded Successfully");
						functionsLoaded = true;
						pDialog.hide();
						// Products are requested only after functions succeed, so the two loads
						// never run at the same time.
						getProducts();
					}
					else
					{
						showResult("Functions Load Failed. Program Aborted");
						mLog.e("Functions Load Failed." + result);
						functionsLoaded = false;
						pDialog.hide();
					}
				}
				catch(Exception ex){
					functionsLoaded = false;
					pDialog.hide();
					mLog.e("Error Getting Admin Functions. Ex: " + ex.getMessage());
					showResult("Admin Functions Load Failed. Program Aborted");
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()), Toast.LENGTH_LONG).show();
				}
			}
		});

		functionsTask.execute();
	}

	private void showResult(String msg){
		// Each message is appended as a new line: with "A\n" already shown, showResult("B") leaves
		// "A\nB\n".
		txtInfo.setText(txtInfo.getText() + msg + "\n");
	}
	
	private void stopAllThreads() {
		try {
			
			// Each pending task is cancelled with interruption allowed and its reference dropped,
			// so the next login builds fresh tasks.
			if(getCashier!=null) {
				getCashier.cancel(true);
				getCashier = null;
			}
			
			if(functionsTask!=null) {
				functionsTask.cancel(true);
				functionsTask = null;
			}
			
			if(productsTask!=null) {
				productsTask.cancel(true);
				productsTask = null;
			}
			
		} catch (Exception ex) {
			Log.e("Stop Threat", "Error Closing All Threads. Ex: " + ex.getMessage());
		}
	}
}
