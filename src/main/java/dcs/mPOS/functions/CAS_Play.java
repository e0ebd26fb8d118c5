/*
 * Runs a single CAS attraction play at the point of sale. On start it checks the passed function
 * and the CAS URL, then fetches the available attractions and shows them in a list. Picking one
 * triggers a chain of async steps: TPI authentication, then game login, which fetches the price,
 * then starting the USB card reader. A valid card read then sends the play request, and a success
 * closes the screen after two seconds. Shared fields carry the chosen attraction, the reader and a
 * play-in-progress flag between these callbacks, and the wait dialog must be built by
 * setWaitDialog before any show or hide has an effect.
 */
package dcs.mPOS.functions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CASAttraction;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.dataAdapter.CASAttractionsAdapter;
import dcs.mPOS.eventListeners.GetCasAttractionsListener;
import dcs.mPOS.eventListeners.StatusListener;
import dcs.mPOS.eventListeners.TPIAuthListener;
import dcs.mPOS.eventListeners.TPIGameLoginListener;
import dcs.mPOS.httpRequest.CASGetAvailableAttractions;
import dcs.mPOS.httpRequest.CASPlayAttraction;
import dcs.mPOS.httpRequest.TPIGetAuth;
import dcs.mPOS.httpRequest.TPILoginGames;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class CAS_Play extends Activity {
	private ProgressDialog pDialog;
	private MLog mLog;
	private Function mFunction;
	private TextView lblStatus, lblCardNumber, lblAttractionName, lblPrice;
	private CASAttraction selectedAttraction;
	private ListView lstViewTrans;
	private ArrayList<CASAttraction> lstTrans;
	private CASAttractionsAdapter mAdapter;
	private String cardNro;
	/**
	 * Stays null until initReader runs after a successful game login; onResume relies on that to
	 * reattach the card listener only once a reader was started.
	 */
	private iReaderUSB usbReader;
	private LinearLayout casDetails;
	/**
	 * Set true before the play request is sent, then set to whether the result code was 0. After a
	 * success, further swipes are ignored until autoClose finishes; after any failure code, the
	 * next swipe retries the play.
	 */
	private boolean playInProgress = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Default Application Configs
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.func_cas_play_layout);
		DcsSacoaUtils.setAutoOrientationEnabled(this.getApplicationContext(), false);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Create Logger
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		//Load & Init Views
		if(initViews()==false) {
			lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop", CAS_Play.this));
			return;
		}
		//Hide Attraction Details
		casDetailsView(false);
		//Show Attractions List
		attrListView(true);
		// Start Init
		init();

	}

	@Override
	public void onBackPressed() {
		// Back returns 903 and the cancel button returns 902, so the caller can tell the two exits
		// apart; a successful autoClose sets no result.
		this.setResult(903);
		mLog.i("Back Button Pressed, Switching To Previous Activity");
	    super.onBackPressed();
	}
	
	@Override
    protected void onPause() {
    	// Only the listener is removed, so a card read while paused cannot start a play.
    	disableReading();
    	super.onPause();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The card listener dropped in onPause is attached again once a reader was started.
		if(usbReader != null) {
			initReader();
		}
	}
	
	@Override
	protected void onStop() {
		// Setting the field to null turns later showDialog and hideDialog calls from pending
		// callbacks into no-ops. Nothing rebuilds the dialog if the activity comes back from
		// stopped.
		if(pDialog!=null) {
	    	pDialog.dismiss();
	    	pDialog = null;
	    }
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
	//Methods Region
	
	
	/**
	 * Btn Cancel Click Event For XML Layout
	 * Just Finish Function.
	 * @param v
	 */
	public void btnCancel(View v) {
		
		mLog.d("Function Aborted by User.");
		this.setResult(902);
		this.finish();
	}
	/**
	 * Returns false if any lookup or cast throws. A missing view makes one of the setText calls
	 * below throw, and that is caught here.
	 */
	public boolean initViews() {
		
		try {
			lblStatus = (TextView)findViewById(R.id.lblCasPlayStatus);
			lstViewTrans = (ListView)findViewById(R.id.listViewCasTransacctions);
			lblAttractionName = (TextView)findViewById(R.id.cas_attraction);
			lblCardNumber = (TextView)findViewById(R.id.cas_cardNumber);
			lblPrice = (TextView)findViewById(R.id.cas_price);
			casDetails = (LinearLayout)findViewById(R.id.casResult);
			lblAttractionName.setText("");
			lblCardNumber.setText("");
			lblPrice.setText("");

			return true;
		}catch(Exception ex) {
			mLog.e("Init Views Failed: " + ex.getMessage());
			return false;
		}
		
	}
	private void init() {
		lstTrans = new ArrayList<CASAttraction>();
		// If the intent has no extras, getExtras() returns null and the call throws; the catch
		// below shows the stop message.
		try {
			//Get Parameters
			mFunction = (Function) getIntent().getExtras().getSerializable("function"); 
			
			//Validate Parameters & Configuration
			if (mFunction==null) {
				lblStatus.setTextColor(Color.RED);
				lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop", CAS_Play.this));
				mLog.e("Error Starting Function, Empty Function Intent.");
				return;
			}
			if (PosConfig.CAS_URL==null||  PosConfig.CAS_URL.isEmpty() ) {
				lblStatus.setTextColor(Color.RED);
				lblStatus.setText("CAS Function Is Disabled. Configuration Missing.");
			    mLog.e("CAS Function Is Disabled. Configuration Missing: CAS_URL");
			    return;
			}
			//Set Dialog Properties
			setWaitDialog();
			
			getAttractions();
			
						
		}catch(Exception ex) {
			lblStatus.setTextColor(Color.RED);
			lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop", CAS_Play.this));
			mLog.e("Error Starting Function. "  + ex.toString());
			return;
		}
		
		
	}
	/**
     * Gets current game list from CAS.
     */
	private void getAttractions() {
		mLog.i("Starting Get CAS Attractions...");
		showDialog();
		JSONObject params = new JSONObject();
		try {
			// Any error while adding the id is swallowed, so the request is still sent, just
			// without functionId.
			params.put("functionId", mFunction.id);
		} catch (Exception e) { }
		CASGetAvailableAttractions cas = new CASGetAvailableAttractions(params);
		cas.setFunctionListener(new GetCasAttractionsListener() {
			@Override
			public void onDataArrive(Integer statusCode, String result, ArrayList<CASAttraction> lstCasTransactions) {
				
				// -1 and any nonzero code are errors that empty the list; only 0 fills it.
				switch(statusCode) {
					case  -1:
						clearList();	
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
						mLog.e("Get CAS Attractions. statusCode: " + statusCode + " Failed: " + result);
						break;
					case 0:
						mLog.d("Get CAS Attractions Succesfully. ");
						lblStatus.setText(DcsSacoaUtils.getResourceString("lbl_cas_play_select_attraction", getApplicationContext()));
						setAttractionsList(lstCasTransactions);
						break;
					default:
						clearList();	
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText("Error: " + result);
						mLog.e("Get CAS Attractions. statusCode: " + statusCode + " Failed: " + result);
						break;
					
				}
				
				// Runs after every branch, so the dialog opened at the start of getAttractions is
				// always hidden.
				hideDialog();
			}
		});
		cas.execute();
		
	}
	
	/**
	 * Sets CAS Game List Views.
	 */
	public void setAttractionsList(ArrayList<CASAttraction> lstCasTransactions) {
		
		try {
			// The adapter wraps this same list object, so clearList emptying lstTrans also empties
			// what the adapter shows.
			this.lstTrans = lstCasTransactions;
			mAdapter = new CASAttractionsAdapter(this, this.lstTrans);
			lstViewTrans.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			lblStatus.setTextColor(Color.RED);
			lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop", CAS_Play.this));
			mLog.e("Error Loading Transactions List View : " + e.getMessage());
		}
		// Registered even if adapter setup failed. Position indexes lstTrans, which is the list
		// the adapter displays.
		lstViewTrans.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	CASAttraction attraction = lstTrans.get(position);
            	selectAttraction(attraction);
            }
        });
	}
	
	/**
	 * Stores the selected attraction, shows its details and then calls TPI LogIn
	 */
	private void selectAttraction(CASAttraction attraction) {
		
		// nodeId is required by both the game login and the play request, so an attraction without
		// one cannot be chosen.
		if(attraction.nodeId == null) {
			Toast.makeText(getApplicationContext(), "Current Attractions Is Disabled. No Game ID Defined." , Toast.LENGTH_LONG).show();
			return;
		}
		
		lblAttractionName.setText(attraction.description);
		selectedAttraction = attraction;
		// Only onCreate shows the list, so after a selection, choosing another attraction needs a
		// new activity instance.
		clearList();
		//Hide Attractions List
		attrListView(false);
		//Show Attraction Details
		casDetailsView(true);
		TPILogin();
	}
	
	/**
     * Starts TPI Auth.
     */
    private void TPILogin() {
    	// No dialog is shown for this request; the hideDialog in the callback has no visible
    	// effect unless one is already open.
    	mLog.d("Starting TPI Auth...");
    	
    	TPIGetAuth tpiAuthRequest = new TPIGetAuth();
    	tpiAuthRequest.setListener(new TPIAuthListener() {
			
			@Override
			public void onRequestFinish(Boolean success, String errorMsg, TPIAuthResponse response) {
				hideDialog();
				
				if (!success) {
					mLog.e("TPI Auth Failed: " + errorMsg);
					lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop",getApplicationContext()));
					return;
				}
				
				// The employee id and token are stored in the shared PosConfig.glb_tpiConfig
				// before the game login is started.
				if (response.authorized) {
					PosConfig.glb_tpiConfig.empId = response.empId;
					PosConfig.glb_tpiConfig.token = response.token;
					mLog.d("TPI Login Success For Emp ID:" + response.empId);
					lblStatus.setText(DcsSacoaUtils.getResourceString("lbl_title_engine_connected",getApplicationContext()));
					loginGame();
				}else {
					mLog.e("TPI Login Failed Failed: " + response.errorMsg + " Code: " + response.errorCode);
					lblStatus.setText(DcsSacoaUtils.getResourceString("error_function_stop",getApplicationContext()));
				}
				
			}
		});
    	
    	tpiAuthRequest.execute();
    	
    }
    
    public void loginGame() {
    	showDialog();
    	mLog.d("Game ID: " + selectedAttraction.nodeId.toString() + ". Starting Game Login...");
    	TPILoginGames loginGames = new TPILoginGames(selectedAttraction.nodeId);
		loginGames.setListener(new TPIGameLoginListener() {
			@Override
			public void onRequestFinish(Boolean success, String errorMsg, Game game) {
				hideDialog();
				
				if (!success) {
					mLog.e("TPI Game Login Failed: " + errorMsg);
					lblStatus.setText(DcsSacoaUtils.getResourceString("tpi_login_game_error",getApplicationContext()));
					return;
				}
				
				mLog.d("Game ID: " + selectedAttraction.nodeId.toString() + " Connected.");
				lblStatus.setText(DcsSacoaUtils.getResourceString("tpi_login_game_success",getApplicationContext()));
				
				// A price needs a game with a non-empty priceList whose first entry has an amount;
				// only that first price is displayed.
				if(game == null ||game.priceList.size() == 0 ||game.priceList.get(0).amount == null) {
					mLog.e("Get Price Failed for Game ID: " + selectedAttraction.nodeId.toString() );
					lblStatus.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()));
					return;
				}
				lblPrice.setText(game.priceList.get(0).amount.toString());
				
				lblStatus.setText("Game Login Successfully");
				
				//Init Reader
				initReader();
					
			}
		});
		loginGames.execute();
    }
	/**
     * Starts Play.
     */
    private void initPlay(String cardNumber) {
    	
    	//Check Parameters
    	if(selectedAttraction == null || selectedAttraction.nodeId == null) {
    		mLog.e("Invalid Attraction Selected. ");
    		return;
    	}
    	// "-1" is treated as a failed track read.
    	if(cardNumber == null || cardNumber.equals("-1")) {
    		mLog.e("Invalid Card Number. ");
    		return;
    	}
    	
    	if(playInProgress) {
    		mLog.d("Play Already In Progress. ");
    		return;
    	}
    	cardNro = cardNumber;
    	// The track is parsed as a number and shown with locale grouping: "0001234567" becomes
    	// "1,234,567" in an English locale. Non-numeric track data makes parseDouble throw, which
    	// the reader runnable's catch logs, and that happens before playInProgress is set.
    	lblCardNumber.setText(NumberFormat.getInstance().format(Double.parseDouble(cardNro)));
    	showDialog();
    	playInProgress = true;
    	lblStatus.setText("Please Wait");
    	mLog.d("Selected Attraction: " + selectedAttraction.description + " Card Number: " + cardNro);
    	CASPlayAttraction cas = new CASPlayAttraction(selectedAttraction, cardNro);
		cas.setFunctionListener(new StatusListener() {
			@Override
			public void onResultArrived(int statusCode, String result) {
				
				// Only a 0 result keeps the flag set, blocking repeat plays while the screen waits
				// to close.
				playInProgress = (statusCode == 0);
				switch(statusCode) {
					// -4 means an open transaction already exists for this play attempt.
					case  -4:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText(DcsSacoaUtils.getResourceString("error_CAS_trn_already_open", getApplicationContext()));
						mLog.e("CAS Check For Open Transactions Failed. Err:" + result);
						break;
					// For -3 and for 2, the game play has already been charged, so the message and
					// logs ask for a manual refund.
					case  -3:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText(
								DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()) + "\r\n" 
								+ DcsSacoaUtils.getResourceString("error_refund_gm_play_required", getApplicationContext()));
						mLog.e("CAS Play Failed. Err:" + result);
						mLog.e("CAS Play Failed. GM Play Already Charged, Game ID: " + selectedAttraction.nodeId + " Manual Refund Required");
						break;
					case  -2:
					case  -1:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
						mLog.e("CAS Play Failed. Err:" + result);
						break;
					case  0:
						mLog.d("CAS Play Success. ");
						lblStatus.setBackgroundColor(Color.GREEN);
						lblStatus.setText(DcsSacoaUtils.getResourceString("toastSuccess", getApplicationContext()));
						//Auto Close Activity after 2 Sec
						autoClose(2000);
						break;
					case  1:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText("Game Play Rejected. Reason: " + result);
						mLog.e("CAS Play Failed. " + result);
						break;
					case  2:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText("Init Timer Failed. Reason: " + result + DcsSacoaUtils.getResourceString("error_refund_gm_play_required", getApplicationContext()));
						mLog.e("CAS Play Failed. " + result);
						mLog.e("CAS Play Failed. GM Play Already Charged, Game ID: " + selectedAttraction.nodeId + " Manual Refund Required");
						break;
					
					default:
						lblStatus.setTextColor(Color.RED);
						lblStatus.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
						mLog.e("CAS Play Failed. statusCode: " + statusCode + " Failed: " + result);
						break;
					
				}
				
				hideDialog();
			}
		});
		cas.execute();
    	
    }
    
  
    /**
     * Automatically closes the activity after the given time.
     * @param ms
     */
    private void autoClose(int ms) {
    	// The one-second ticks do nothing; only onFinish, after ms milliseconds, matters. finish()
    	// here sets no result code.
    	new CountDownTimer(ms, 1000){
		     @Override
		     public void onTick(long millisUntilFinished) {	}
		     @Override
		     public void onFinish() {
		    	mLog.d("autoClose Executed");
		    	finish();
		     }
		}.start();
    }
    public void clearList() {
    	// The size check keeps mAdapter untouched while the list is still the empty one created in
    	// init, before any adapter exists.
    	if(lstTrans!=null && lstTrans.size()>0) {
    		lstTrans.clear();
    		mAdapter.notifyDataSetChanged();
    	}
    }
    public void attrListView(boolean visible) {
    	if(visible) {
    		lstViewTrans.setVisibility(View.VISIBLE);
    	}else {
    		lstViewTrans.setVisibility(View.GONE);
    	}
    }
    public void casDetailsView(boolean visible) {
    	if(visible) {
    		casDetails.setVisibility(View.VISIBLE);
    	}else {
    		casDetails.setVisibility(View.GONE);
    	}
    }
    public void initReader() {
    	//Start USB Reader.
		final Activity ref = this;
		// The callback posts its work to the UI thread, so view updates and initPlay run there
		// whichever thread the reader calls from.
		CardDataEventListener mListener = new CardDataEventListener() {
			@Override
			public void onDataChange(final int statusId) {
				ref.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Status 0 is a valid read that starts a play; 1 to 4 are only logged,
							// 6 shows a toast, and other codes are ignored.
							switch(statusId) {
								case 0: 
									if(usbReader == null)
										break;
									mLog.d("USB Reader: Valid Track1 Card: " + usbReader.getTrack1());
									initPlay(usbReader.getTrack1());
									break;
								case 1: 
									if(usbReader == null)
										break;
									mLog.i("USB Reader: "+usbReader.getStatus());
									break;
								case 2: 
									if(usbReader == null)
										break;
									mLog.i("USB Reader: "+usbReader.getStatus());
									break;
								case 3: 
									if(usbReader == null)
										break;
									mLog.e("USB Reader: "+usbReader.getStatus());
									break;
								case 4: 
									if(usbReader == null)
										break;
									mLog.e("USB Reader: Invalid Track Information. Status"+usbReader.getStatus());
									break;
					
								case 6: 
									Toast.makeText(getApplicationContext(), "Card Type Not Supported" , Toast.LENGTH_SHORT).show();
									mLog.e("Unsuported RFID Type. "+usbReader.getStatus());
									break;
							}
						}catch(Exception e) {
							Log.e("USB Reader", "Failed at CAS Play Activity. Ex: " + e.getMessage());
						}
					}
				});
				
				//Reopen the device for wintec readers.
				if(usbReader==null || !usbReader.getReaderName().equals("wintec")) {
					return;
				}
				usbReader.openDevice();
			}

		};
		// Each call passes a new listener; onResume calls this again to re-register the listener
		// that onPause removed.
		usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();
    }
    /**
     * Just removes Listener.
     */
    private void disableReading() {
    	try {
	    	if(usbReader != null) {
	    		// The reader itself is not stopped here, only detached from this activity.
	    		usbReader.removeListener();
	    		mLog.d("USB Reader Disabled");
	    	}
    	}catch(Exception ex) {
    		mLog.e("disableReading Ex: " + ex.getMessage());
    	}
    }
    /**
	 * Creates the wait dialog with its title and message.
	 */
	public void setWaitDialog() {
		if(pDialog != null) {
			pDialog = null;
		}
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
		pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));
		// Indeterminate and not cancelable, so the user cannot dismiss the wait dialog while a
		// request is pending.
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
	}
	private void showDialog() {
		if(pDialog != null) {
			pDialog.show();
    	}
	}
	private void hideDialog() {
		if(pDialog != null) {
			// Uses hide rather than dismiss so the same dialog can be shown again for the next
			// request; onStop does the final dismiss.
			pDialog.hide();
    	}
	}
}
