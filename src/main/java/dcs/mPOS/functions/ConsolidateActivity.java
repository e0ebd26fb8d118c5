package dcs.mPOS.functions;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import dcs.mPOS.eventListeners.GetJsonResultListener;
import dcs.mPOS.httpRequest.SetFunction;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card consolidation screen. The first card read becomes the destination; the next distinct cards
 * (at most PosConfig.MAX_AMT_TO_CONSOLIDATE) are the sources, and tapping a source removes it.
 * Commit sends the source cards and the destination with the device name and the cashier id.
 */
public class ConsolidateActivity extends Activity {

	// Loger Instance
	private MLog mLog;
	// Function Reference Variable
	private Function mFunction;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Layout Objects
	private TextView txtDestCard;
	private TextView lblInstrucction;
	private ListView listCard_View;
	private BootstrapButton btnSubmit;

	// Source Cards ListView
	private List<String> cards;

	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(),PosConfig.Language);
		setContentView(R.layout.func_consolidate_layout);

		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);

		// Create Logger
		mLog = new MLog(getApplicationContext(),PosConfig.LOG_LEVEL,getClass().getSimpleName());

		// Set Layout Objects
		txtDestCard = (TextView) findViewById(R.id.txtCardDestination);
		lblInstrucction = (TextView) findViewById(R.id.lbl_consolidateInstrucction);
		listCard_View = (ListView) findViewById(R.id.listCards);
		btnSubmit = (BootstrapButton) findViewById(R.id.btnCommit);

		lblInstrucction.setText(DcsSacoaUtils.getResourceString("lbl_SwipeDestination", getApplicationContext()));

		// Setup the source card list
		setupCardList();

		try {
			// Get Function Intent
			mFunction = (Function) getIntent().getExtras().getSerializable("function");
			if (mFunction == null){
				lblInstrucction.setTextColor(Color.RED);
				lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}

		} catch (Exception e) {
			lblInstrucction.setTextColor(Color.RED);
			lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("Error Starting Function. "+e.toString());
		}
	}


	@Override
	public void onBackPressed() {
		// The caller receives result code 903 on back.
		setResult(903);
		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}


	@Override
	protected void onPause() {
		disableReading();

		super.onPause();
	}


	@Override
	protected void onResume() {

		try{
			// The reader is started only when a function was loaded.
			if (mFunction != null){
				initReader();
			}else{
				lblInstrucction.setTextColor(Color.RED);
				lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
		}catch(Exception e){
			lblInstrucction.setTextColor(Color.RED);
			lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("(Consolidate Cards) Unexpected Error Starting USB Reader: "+e.getMessage());
		}

		super.onResume();
	}


	/**
	 *  Command called when "Commit" Button is pressed, this methos is called by On-Click
	 *  Layout Defined Listener
	 *  LAYOUT: Consolidate
	 *  Commit Button, On-click = "btnCommit"
	 * @param v: layout view clicked
	 */
	public void btnCommit(View v){
		mLog.d("Start Consolidate, Sources: "+cards+" Destination: "+txtDestCard.getText());
		try{
			JSONObject func = new JSONObject();
			func.put("sourceCards", new JSONArray(cards));
			func.put("destCard", txtDestCard.getText().toString());
			func.put("mPosName", PosConfig.glb_Device.deviceName);
			func.put("operatorId", PosConfig.glb_Cashier.id);
			sendRequest(func);
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Operation Failed, Please check Log Files.", Toast.LENGTH_LONG).show();
			mLog.e("Card Consolidate Failed: "+e.getMessage());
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
		SetFunction setFunction = new SetFunction(jsonRequest,PosConfig.SET_FN_CARDCONSOLIDATE);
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
							mLog.d("Card Consolidate Succesfully, Sources: "+cards+" Destination: "+txtDestCard.getText());
							finish();
							break;
						case (1):// Invalid Source Card
							mLog.e("Card Consolidate Failed. Invalid Source Card . Response: "+ result);
							lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_invalid_source_card",getApplicationContext()));
							break;
						case (2): // Invalid Destination Card
							mLog.e("Card Consolidate Failed. Invalid Destination Card . Response: "+ result);
							lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_invalid_destination_card",getApplicationContext()));
							break;
						}
					}else{
						mLog.e("Card Consolidate Failed. No resultCode Found. Response: "+ result);
						lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()));
					}
				} catch (Exception e) {
					mLog.e("Card Consolidate Failed. No resultCode Found. Response: "+ result+"Ex: "+e.getMessage());
					lblInstrucction.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",getApplicationContext()));
				}

			}
		});
		setFunction.execute();

	}



	/**
	 * Starts the USB card reader and handles its status events: the first card read becomes the
	 * destination, the next ones are added to the source list.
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
								// If Destination Card is empty
								if(txtDestCard.getText().toString().trim().length() == 0 ){
									txtDestCard.setText(usbReader.getTrack1());
									lblInstrucction.setText(DcsSacoaUtils.getResourceString("lbl_SwipeCardSource", getApplicationContext()));
								}else if(txtDestCard.getText().toString().equals(usbReader.getTrack1())){
									Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("error_source_Dest_SameCard",getApplicationContext()),Toast.LENGTH_LONG).show();
								}else if(cards.contains(usbReader.getTrack1())){
									Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("error_cardAlreadySelected",getApplicationContext()),Toast.LENGTH_LONG).show();
								}else if(cards.size() < PosConfig.MAX_AMT_TO_CONSOLIDATE){
									cards.add(usbReader.getTrack1());
									btnSubmit.setEnabled(true);
									mAdapter.notifyDataSetChanged();
								}else{
									Toast.makeText(getApplicationContext(), "Max Amount of Cards to Consolidate Reached ("+PosConfig.MAX_AMT_TO_CONSOLIDATE+")", Toast.LENGTH_SHORT).show();
									mLog.i("Max Amount of Cards to Consolidate Reached ("+PosConfig.MAX_AMT_TO_CONSOLIDATE+").");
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
							Log.e("USB Reader","Failed at ConsolidateActivity. Ex: "+e.getMessage());
						}
					}
				});

				// Open The Device again.
				if (usbReader != null){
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

		mAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.view_card_nro,R.id.cardNroLisdt,cards);
		listCard_View.setAdapter(mAdapter);

		// Tapping a source card removes it from the list
		listCard_View.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int idx, long id) {
				cards.remove(idx);
				mAdapter.notifyDataSetChanged();
				if (cards.size() <= 0){
					btnSubmit.setEnabled(false);
				}
			}
		});
	}

}
