/*
 * Runs the start-up sequence of the point-of-sale app and ends by enabling six language buttons
 * that open the login screen. Each onResume resolves the server address, either from the stored
 * "general" config or from two input dialogs. It then checks the device's registration, pairing it
 * with a typed token if needed, and loads parameters and payment modes from the server. Next it
 * validates a licence, fetches the printer logo and starts the card authorizer. Each step is an
 * async task whose listener starts the next one, and shared results live in static PosConfig
 * fields. The enabled and paymodesLoaded flags must both be true before the buttons unlock.
 */
package dcs.mPOS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.MDevice;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ValidDat;
import dcs.mPOS.db.POSConfigTable;
import dcs.mPOS.eventListeners.ConfigLoaderListener;
import dcs.mPOS.eventListeners.GetAuthResultListener;
import dcs.mPOS.eventListeners.GetDeviceRegistrationListener;
import dcs.mPOS.eventListeners.GetLogoTicketListener;
import dcs.mPOS.eventListeners.GetPaymodesListener;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.fragments.RequestActivation;
import dcs.mPOS.fragments.SubmitZendeskTicket;
import dcs.mPOS.httpRequest.CheckDeviceRegistered;
import dcs.mPOS.httpRequest.GetConfigParams;
import dcs.mPOS.httpRequest.GetLogoTicket;
import dcs.mPOS.httpRequest.GetPaymodes;
import dcs.mPOS.httpRequest.SetNewDevice;
import dcs.mPOS.httpRequest.StartCCAuthorizer;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends FragmentActivity  {

	/**
	 * Each of these four task fields is kept so stopAllThreads can cancel the task in onStop and
	 * drop the reference.
	 */
	private CheckDeviceRegistered chkDevice;
	private SetNewDevice setDevice;
	private GetPaymodes paymodesTask;
	private TextView  title, lblerror;
	private ProgressBar circle;
	private GetConfigParams parametersAsyncTask;


	/**
	 * Becomes true once a licence is found or an activation code validates;
	 * enableLanguajeSelection requires it.
	 */
	private Boolean  enabled = false;
	/**
	 * True only after the payment mode list arrived and was published to
	 * PosConfig.glb_lstPaymodes.
	 */
	private Boolean paymodesLoaded = false;
	/**
	 * Created in initProgram, so any method that logs before the first onResume would fail on a
	 * null field.
	 */
	private MLog mLog; 
	//___________________________________________________
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);
		// The progress circle and the title label are shared by showError and changeButtonsState
		// to switch between the loading and ready states.
		this.circle = (ProgressBar) findViewById(R.id.progressBar1);
		this.title = (TextView) findViewById(R.id.txtLoading);
		DcsSacoaUtils.setAutoOrientationEnabled(this.getApplicationContext(), false);
		// Clears the shared cashier and payment mode globals, so anything reading them after this
		// screen is created sees null until getPaymodes fills the list again.
		PosConfig.glb_Cashier=null; PosConfig.glb_lstPaymodes=null; PosConfig.glb_Cashier=null;
	}
	

	
	// ___________________________________________________  getPrinterLogo
	public void getPrinterLogo(){
		mLog.i("Get printer logo");
		// The logo result is ignored: the authorizer step starts whether or not the logo download
		// succeeded.
		GetLogoTicket getLogo = new GetLogoTicket(MainActivity.this);
		getLogo.GetLogoTicketListener(new GetLogoTicketListener() {	
			@Override
			public void onResultArrived(String result) {
				enableAuthorizer();				
			}
		});
		getLogo.execute();
	}


	//	___________________________________________________ onResume

	@Override
	protected void onResume() {
		super.onResume();
		// The whole start-up chain restarts on every resume, not only on first creation, because
		// onStop cancels the pending tasks.
		initProgram();
	}


	//___________________________________________________ onCreateOptionsMenu

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logs, menu);
		return true;
	}
	
	@Override
	protected void onStop() {
		stopAllThreads();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.send_logs) {
			// Sends logs to the configured support address or addresses; the menu event is still
			// passed to the superclass afterwards.
			sendLogsByEmail(PosConfig.SUPPORT_DEFAULT_EMAIL);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void sendLogsByEmail(String emailAddress){
		String subject = "";
		
		// The subject names the store, prefix and device only when both the prefix and the
		// registered device are known, so it also works before registration.
		if (PosConfig.PREFIX != null && PosConfig.glb_Device != null) {
			subject = "Store ID : " + PosConfig.STOREID +  " Prefix: " + PosConfig.PREFIX + " mPos: " + PosConfig.glb_Device.deviceName;
		} else { subject = "No Parameters Defined for this Device."; }
		if (emailAddress == null || emailAddress.isEmpty()) {
			Toast.makeText(MainActivity.this, "No Default Support Email Configured. ", Toast.LENGTH_LONG).show();
			return;
		}
		// Multiple recipients are separated by semicolons, so a value holding two addresses joined
		// by ";" yields a two-element array.
		String[] emails = emailAddress.split(";");
		Intent sendLog;
		try{
			sendLog = mLog.sendEmail(subject, emails);
			// Any failure building or launching the email intent is caught, so a missing mail app
			// or log file only shows a toast.
			startActivityForResult(Intent.createChooser(sendLog, "Pick an Email provider"), 1);
			
		}catch(Exception ex){
			mLog.e("Can not Send Log Files. Ex: " + ex.getMessage());
			Toast.makeText(MainActivity.this, "Can Not Send Logs", Toast.LENGTH_LONG).show();
		}
	}


	private void initProgram() {
		// A fresh logger is built on each resume, tagged with this class's simple name and the
		// configured log level.
		mLog = new MLog(this.getApplicationContext(),PosConfig.LOG_LEVEL , this.getClass().getSimpleName());
		mLog.startLog();
		mLog.d("Total Used Memory: " +DcsSacoaUtils.longToMb(Runtime.getRuntime().totalMemory()) );
		lblerror = (TextView) findViewById(R.id.txterror);
		// The status area is cleared so each start-up run shows only its own messages.
		lblerror.setText("");
		// Only the exact locale string "en_US" passes; for example "en_GB" or "es_US" stops
		// start-up here with the regional settings error.
		if (!Locale.getDefault().toString().equals("en_US")) {
			showError("error_regional_settings"); return;
		}
		// Demo mode goes straight to config loading without checking the network state.
		if(DemoModeConfig.ENABLED){
			showResult("DEMO MODE");
			mLog.d("Demo Mode Enabled");
			initConfig();
		}
		else{
			if (!DcsSacoaUtils.isWifiEnabled(this.getApplicationContext())) {
				showError("error_wifi_off");
			}
			showResult("Network OK. Local IP: " + DcsSacoaUtils.getIPAddress(this.getApplicationContext()));
			mLog.d("Local Ip Address: " + DcsSacoaUtils.getIPAddress(this.getApplicationContext()));
			initConfig();
		}
	}	

	//🄸🄽🄸🅃🄸🄰🄻🄸🅉🄸🄽🄶 🄰🄿🄿
	public void initConfig() {
		try {
			POSConfigTable DBConfig = new POSConfigTable(this.getApplicationContext());
			// The stored "general" config values take priority; the dialogs are used only when
			// either one is missing.
			String url = DBConfig.getValue("general", "server_url");
			String port = DBConfig.getValue("general", "server_port");

			// showError looks up the "loading_data" resource and hides the progress circle.
			showError("loading_data");
			if (url != null && port != null) { 
				setServerURL(url, port); isRegistered(); 
			}
			else{
				// With no stored address, an address already held in PosConfig.SERVER_URL from an
				// earlier run of the dialogs is reused, so the user is asked only once per
				// process.
				if (PosConfig.SERVER_URL == null ){ requestServerIP(); }
				else{isRegistered();}
			}
		} catch (Exception e) {
			showResult("Error Checkign IP. Ex: " + e.getMessage());
		}
	}


	/**
	 * The first of two chained dialogs; OK passes the trimmed text to the port dialog, and cancel
	 * ends start-up with no further step.
	 */
	private void requestServerIP(){
		AlertDialog.Builder inputIP = new AlertDialog.Builder(this);
		inputIP.setTitle(DcsSacoaUtils.getResourceString("input__title_serverIP",this));
		final EditText inputA = new EditText(this);
		int ip = InputType.TYPE_CLASS_TEXT;
		inputA.setInputType(ip);
		inputIP.setView(inputA);
		inputIP.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestServerPort(inputA.getText().toString().trim());
			}
		});
		inputIP.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		inputIP.show();
	}

	/**
	 * Builds the server URL only when both parts are non-empty, returning true. On empty input or
	 * an exception it returns false and leaves PosConfig.SERVER_URL as it was.
	 */
	private Boolean setServerURL(String ip, String port){
		try {
			if (ip != null && port != null && !ip.isEmpty() && !port.isEmpty()) {
				PosConfig.SERVER_URL = DcsSacoaUtils.formatServerUrl(ip, port,false);
				showResult("Connecting to: " + PosConfig.SERVER_URL);
				mLog.d("URL Set To : " + PosConfig.SERVER_URL);
				return true;
			}
		} catch (Exception e) {
			mLog.e("Exeption at setServerURL : " + PosConfig.SERVER_URL +  ". Ex: " +e.getMessage());
		}
		return false;
	}


	/**
	 * The port field is prefilled with "8000" and uses the phone keypad input type, so digits are
	 * easy to enter.
	 */
	private void requestServerPort(final String ip){
		AlertDialog.Builder inputPort = new AlertDialog.Builder(this);
		inputPort.setTitle(DcsSacoaUtils.getResourceString("input__title_serverPort",this));	
		final EditText input = new EditText(this);
		input.setText("8000");
		int port = InputType.TYPE_CLASS_PHONE;
		input.setInputType(port);
		inputPort.setView(input);
		inputPort.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setServerURL(ip, input.getText().toString().trim());				
				// initConfig runs again after the port is entered. If setServerURL rejected an
				// empty port and no address was stored, SERVER_URL is still null and the address
				// dialog appears again.
				initConfig();
			}

		});

		inputPort.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		inputPort.show();
	}

	// ___________________________________________________ Parameters, Payment Types, and Validations. 

	private void GetConfigFromServer(){
		this.parametersAsyncTask =  new GetConfigParams(MainActivity.this.getApplicationContext());
		parametersAsyncTask.setDcsConfigLoaderEvent(new ConfigLoaderListener() {
			@Override
			public void onConfigLoadFinish(Boolean isconfigLoaded, String error) {
				if (isconfigLoaded){
					mLog.i("Connecting to: " + PosConfig.SERVER_URL);
					// On success the listener's error argument is shown as a status line.
					showResult(error);
					getPaymodes();
				}
				else{
					showResult("Can Not Load Parameters: " + error);
					mLog.e("Can Not Load Parameters: "+error);

				}

			}
		});
		parametersAsyncTask.execute();
	}

	/**
	 * On success it appends the refund voucher mode, publishes the list globally, sets
	 * paymodesLoaded and moves on to validateDevice. On failure it clears the flag and start-up
	 * stops.
	 */
	private void getPaymodes(){
		paymodesTask =  new GetPaymodes();
		paymodesTask.setGetPaymodesListener(new GetPaymodesListener() {
			@Override
			public void onPaymentsArrive(String result, ArrayList<Paymode> lstPaymodes) {
				if (result ==""){
					lstPaymodes.add(getVoucherPaymode());
					PosConfig.glb_lstPaymodes = lstPaymodes;
					paymodesLoaded = true;
					validateDevice();
				}else{
					showResult(" Paymodes Load Failed. Program Aborted");
					mLog.e ("Paymodes Load Failed. " + result );
					paymodesLoaded = false;
				}

			}
		});
		paymodesTask.execute();
	}


	/**
	 * Builds the local "Refund Voucher" payment mode with type 4, added to the end of every list
	 * received from the server.
	 */
	private Paymode getVoucherPaymode(){
		Paymode pm = new Paymode();
		pm.name = "Refund Voucher";
		pm.type = 4;
		return pm;
	}

	/**
	 * Requires PosConfig.glb_Device and PosConfig.PREFIX to be non-null, since the device name and
	 * the upper-cased prefix are read directly.
	 */
	private void validateDevice(){
		final ValidDat vd = new ValidDat(PosConfig.glb_Device.deviceName, PosConfig.PREFIX.toUpperCase(), this);
		// An existing licence skips activation and goes on to the printer logo. Otherwise an
		// activation dialog is shown with the value from getK in its "key" argument.
		if (vd.checkInt() ){
			if(vd.checkForExistingLic()){
				enabled= true;
				this.getPrinterLogo();
				return;
			}
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			Fragment prev = fragMgr.findFragmentByTag("RequestActivation");

			RequestActivation activation = new RequestActivation();
			Bundle args = new Bundle();
			args.putString("key", vd.getK());
			// A dialog already shown under the same tag is removed in the same transaction, so
			// repeated runs leave only one activation dialog.
			if (prev != null) { ft.remove(prev);}
			activation.setResultListener(new GetResultListener() {			
				@Override
				public void onCommitFinish(String result, Boolean success) {
					if (success) {
						// Only a result that passes vd.validate sets enabled; an invalid code logs
						// it and reports that activation failed and start-up was aborted.
						if (vd.validate(result)){ 
							enabled = success;
						}
						else{
							mLog.e("Activation: Invalid Code: " + result);
							Toast.makeText(MainActivity.this.getApplicationContext(), "Activation Failed", Toast.LENGTH_SHORT).show();
							showResult("Activation Failed. Program Aborted");
						}
					}else{
						mLog.e("Activation Failed: " +  result);
						Toast.makeText(getApplicationContext(), "Activation Failed", Toast.LENGTH_SHORT).show();
						try{Thread.sleep(100);}catch(InterruptedException e){}
					}
				}
			});
			activation.setArguments(args);
			activation.show(ft, "RequestActivation");
		}	
	}

	/**
	 * With card payments disabled, the authorizer is skipped and the language buttons may unlock
	 * at once.
	 */
	private void enableAuthorizer(){
		if (PosConfig.CREDITCARD_ENABLED == false){
			enableLanguajeSelection();
			showResult(DcsSacoaUtils.getResourceString("cc_auth_disabled", getApplicationContext()));
			return;
		}
		showResult(DcsSacoaUtils.getResourceString("cc_auth_starting", this.getApplicationContext()));
		StartCCAuthorizer task = new StartCCAuthorizer(this.getApplicationContext());						
		task.setListener(new GetAuthResultListener() {
			
			@Override
			public void onCommitFinish(String result, Boolean success,Integer ccTrnId) {
				if (success){
					showResult(DcsSacoaUtils.getResourceString("cc_auth_enabled", getApplicationContext()));
				}
				else{
					showResult(DcsSacoaUtils.getResourceString("cc_auth_disabled", getApplicationContext()));
					// A failed authorizer start turns card payments off in the shared config, so
					// later code sees them as disabled.
					PosConfig.CREDITCARD_ENABLED = false;
					mLog.e("Authorizer Init Failed: " + result);
				}
				// Runs after both success and failure, so the authorizer's outcome never blocks
				// language selection.
				enableLanguajeSelection();
			}
		});
		task.execute();		
	}

	/**
	 * Opens the support ticket dialog; if the ticket can't be created, it falls back to emailing
	 * the logs to the default support address.
	 */
	private void sendZendeskTicket(){
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();
		fragMgr.findFragmentByTag("ZendeskTicket");
		SubmitZendeskTicket newTicket = new SubmitZendeskTicket();
		newTicket.setResultListener(new GetResultListener() {
			
			@Override
			public void onCommitFinish(String result, Boolean success) {
				if (success) {
					mLog.e("Zendesk Ticket Created. ");	
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("support_msg_ticket_created", getApplicationContext()), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("support_msg_ticket_creating_failed", getApplicationContext()), Toast.LENGTH_LONG).show();
					mLog.e("Can Not Create Zendesk Ticket. Using Default Email to Send Logs ");
					sendLogsByEmail(PosConfig.SUPPORT_DEFAULT_EMAIL);
				}
				
			}
		});
		newTicket.show(ft, "ZendeskTicket");
	}	



	// ___________________________________________________ Utils
	public void showResult(String msg){
		// Appends rather than replaces, so the label builds up a running log of status lines, one
		// per call.
		lblerror.setText(lblerror.getText() + msg+"\n");
	}


	/**
	 * Both flags must be set; calls that arrive while either is false leave the buttons as they
	 * are.
	 */
	public void enableLanguajeSelection(){
		if (this.paymodesLoaded &&  this.enabled ){
			this.changeButtonsState(true);
			mLog.i("Configuration Loaded Succesfully");
		}
	}


	/**
	 * The buttons are disabled first and the spinner returns, so further taps do nothing while the
	 * login screen starts. An unrecognised view id leaves PosConfig.Language unchanged but still
	 * opens login.
	 */
	public void chooseLang (View v){
		changeButtonsState(false);
		switch (v.getId()) {
		case R.id.btnEn: 	PosConfig.Language = "en"; mLog.d("Language English");	  break;
		case R.id.btnEs:    PosConfig.Language = "es";mLog.d("Language Spanish");	 break;
		case R.id.btnIt:  	PosConfig.Language = "it";mLog.d("Language Italian");	 break;
		case R.id.btnPt:    PosConfig.Language = "pt";mLog.d("Language Portuguese"); break;
		case R.id.btnRu:  	PosConfig.Language = "ru";mLog.d("Language Russian");	 break;
		case R.id.btnTr:  	PosConfig.Language = "tr";mLog.d("Language Turkish");	 break;
		default:	break;
		}
		Intent in = new Intent(this, LoginActivity.class);
		mLog.d("Starting login Activity.");
		startActivity(in);
	}


	public void isRegistered(){
		// The device is identified by the id from DcsSacoaUtils.getDeviceId. The result code picks
		// the branch: 0 stores the device and loads config, 1 asks for a pairing token, and -1, 2
		// and any other code stop start-up.
		chkDevice = new CheckDeviceRegistered(DcsSacoaUtils.getDeviceId(this),getApplicationContext());
		chkDevice.setCommitListener(new GetDeviceRegistrationListener() {

			@Override
			public void onCommitFinish(int resultCode,String resultMsg, MDevice device) {
				int result = resultCode;
				switch (result) {
				case -1:
					showResult("Program Stop");
					showError("error_CheckLogs");
					mLog.d("Unexpected Error Checking if Device is Registered. Ex: "+resultMsg);
					break;
				case 0 :
					mLog.d("Device Name: "+ device.deviceName);
					showResult("Device Name: " + device.deviceName);
					PosConfig.glb_Device = device;
					GetConfigFromServer();
					break;
				case 1 :
					Toast.makeText(getApplicationContext(),"Device Not Registered.", Toast.LENGTH_LONG).show();
					mLog.d("Device Not Registered.");
					requestToken("");
					break;  	
				case 2 :
					showResult("Device is Disabled From Server, Contact your Administrator.");
					showResult("Program Stop");
					mLog.d("Device is Disabled From Server.");
					mLog.d("Program Stop.");
					break;
				default:	
					showResult("Unexpected Error, Please Check Logs.");
					showResult("Program Stop");
					mLog.d("Unknown resultCode Checking if Device is Registered. Code: "+  resultCode);
					mLog.d("Program Stop.");
					break;
				}
			}
		});
		chkDevice.execute();
	}

	//	 ___________________________________________________ Device Registration 
	private void requestToken(String msg){
		String s = "";
		if (msg.isEmpty() == false) s = msg;
		AlertDialog.Builder requestToken = new AlertDialog.Builder(MainActivity.this);
		requestToken.setTitle( DcsSacoaUtils.getResourceString("input__title_token",this) + s);
		final EditText input = new EditText(this);
		int port = InputType.TYPE_CLASS_PHONE;
		input.setInputType(port);
		requestToken.setView(input);
		requestToken.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (input.getText().toString() == "" || input.getText().toString().isEmpty() == true){
					requestToken(DcsSacoaUtils.getResourceString("error_token_empty", getApplicationContext())); 
				}
				else {
					// Tokens must be longer than five characters: "12345" re-opens the dialog with
					// the minimum-length error, while "123456" goes on to registration.
					if (input.getText().length() <= 5){
						requestToken(DcsSacoaUtils.getResourceString("error_token_minLength", getApplicationContext()));
					}
					else{
						mLog.d("Registering Device. Token: " + input.getText().toString() );
						registerDevice(input.getText().toString());
					}
				}
			}
		});
		requestToken.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mLog.d("Device Not Registered. Pair proceess aborted by the User.");
				showResult("Program Stopped. Registration  process aborted");
				dialog.cancel();
			}
		});
		requestToken.show();
	}

	/**
	 * Sends the token and the device id. Code 0 continues exactly as a registered device does in
	 * isRegistered; codes 1 and 2 re-open the token dialog, and -1 or any other code stops
	 * start-up.
	 */
	public void registerDevice(final String token){
		setDevice = new SetNewDevice(token,DcsSacoaUtils.getDeviceId(this.getApplicationContext()));
		setDevice.setCommitListener(new GetDeviceRegistrationListener() {

			@Override
			public void onCommitFinish(int resultCode, String resultMsg,MDevice device) {
				int result = resultCode;
				switch (result) {
				case -1:
					showResult("Unexpected Error, Please Check Logs.");
					showResult("Program Stop");
					mLog.d("Unexpected Error Registering Device. Ex: "+resultMsg);
					mLog.d("Program Stop.");
					break;

				case 0 :
					mLog.d("Device Name: "+ device.deviceName);
					showResult("Device Name: " + device.deviceName);
					PosConfig.glb_Device = device;
					GetConfigFromServer();
					break;

				case 1 :
					Toast.makeText(getApplicationContext(),"Device Already Registered.", Toast.LENGTH_LONG).show();
					mLog.d("Device Already Registered.");
					// falls through: asks for a new pair code

				case 2 :
					showResult("Invalid Pair Code, Contact your Administrator.");
					mLog.d("Invalid Pair Code." + resultMsg + " Pair Code: " + token);
					requestToken("");
					break;

				default:	
					showResult("Unexpected Error, Please Check Logs.");
					showResult("Program Stop");
					mLog.d("Unknown resultCode Registering Device. Code: "+ resultCode);
					mLog.d("Program Stop.");
					break;
				}

			}
		});
		setDevice.execute();	
	}



	/**
	 * Switches all six language buttons together. Enabling also hides the spinner and shows the
	 * "lblSelectPayment" title, while disabling shows the spinner with the "loading" title.
	 */
	public void changeButtonsState(Boolean enabled){
		try {
			BootstrapButton btnEn = (BootstrapButton) findViewById(R.id.btnEn);
			BootstrapButton btnEs = (BootstrapButton) findViewById(R.id.btnEs);
			BootstrapButton btnPt = (BootstrapButton) findViewById(R.id.btnPt);
			BootstrapButton btnRu = (BootstrapButton) findViewById(R.id.btnRu);
			BootstrapButton btnTr = (BootstrapButton) findViewById(R.id.btnTr);
			BootstrapButton btnIt = (BootstrapButton) findViewById(R.id.btnIt);
			btnEn.setEnabled(enabled);
			btnEs.setEnabled(enabled);
			btnPt.setEnabled(enabled);
			btnRu.setEnabled(enabled);
			btnTr.setEnabled(enabled);
			btnIt.setEnabled(enabled);

			if (enabled) {
				circle.setVisibility(View.INVISIBLE);
				title.setText(DcsSacoaUtils.getResourceString("lblSelectPayment", getApplicationContext()));
			} else {
				this.circle.setVisibility(View.VISIBLE);
				this.title.setText(DcsSacoaUtils.getResourceString("loading", getApplicationContext()));
			}
		} catch (Exception e) {
			this.mLog.e("Error Changing Main Activity Screen State (Enable/Disable)");
			Toast.makeText(this, DcsSacoaUtils.getResourceString("error_CheckLogs", this), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * msgToShow is a resource name, not display text; it is resolved through
	 * DcsSacoaUtils.getResourceString, and the progress circle is hidden.
	 */
	public void showError(String msgToShow) {
		circle.setVisibility(View.INVISIBLE);
		title.setText(DcsSacoaUtils.getResourceString(msgToShow, getApplicationContext()));	
	}


	/**
	 * Cancels each tracked task with interruption allowed and clears its field, so a task that was
	 * never started is skipped.
	 */
	private void stopAllThreads()
	{
		try
		{
			if (chkDevice != null)
			{
				chkDevice.cancel(true);
				chkDevice = null;
			}
			if (paymodesTask != null)
			{
				paymodesTask.cancel(true);
				paymodesTask = null;
			}
			if (setDevice != null)
			{
				setDevice.cancel(true);
				setDevice = null;
			}	
			if (this.parametersAsyncTask != null)
			{
				this.parametersAsyncTask.cancel(true);
				this.parametersAsyncTask = null;
			}	
		}
		catch (Exception ex)
		{
			Log.e("Stop Threat", "Error Closing All Threads. Ex: " + ex.getMessage());
		}
	}
	
	/**
	 * Deletes the config database that initConfig reads server_url and server_port from, so the
	 * next start-up asks for the server address again unless one is still held in
	 * PosConfig.SERVER_URL.
	 */
	public void clearDB() { POSConfigTable db = new POSConfigTable(this.getApplicationContext());		db.deleteDB();		mLog.d("Data Base was deleted.");}
	
}
