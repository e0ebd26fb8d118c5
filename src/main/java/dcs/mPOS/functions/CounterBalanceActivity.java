/*
 * Fetches the payment mode counters for the current cashier from the server, shows them in a list
 * and can print them as a balance ticket. onCreate reads the cashier ids and the function from the
 * intent, then calls getCounters. getCounters sends an asynchronous request to the treasury
 * balance endpoint, and its callback passes the response to setupPaymodeList, which fills the
 * list. The print button calls printTicket, which hands the same lstPaymodes to PrintActivity.
 * onActivityResult closes the screen after printing, or re-enables the button when printing fails.
 */
package dcs.mPOS.functions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.PrintActivity;
import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.dataAdapter.PaymodeListAdapter;
import dcs.mPOS.eventListeners.GetJsonResultListener;
import dcs.mPOS.httpRequest.SetFunction;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.ConvertToJSon;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class CounterBalanceActivity extends FragmentActivity {
	private TextView lblError;
	private BootstrapButton btnPrint;
	private MLog mLog;
	private ListView lstViewPaymodes;
	/**
	 * Filled by setupPaymodeList; it backs both the list view and the JSON of the printed ticket.
	 */
	private ArrayList<PayModeList> lstPaymodes;
    private PaymodeListAdapter mAdapter;
    private int cashierID,overrideID;
    private Function mFunction;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.func_counter_balance);
		setRequestedOrientation(PosConfig.ORIENTATION);
		
		lblError = (TextView) findViewById(R.id.lbl_cashPull_error);
		btnPrint =  (BootstrapButton) findViewById(R.id.btnPrintCounters);
		lstViewPaymodes = (ListView) findViewById(R.id.list_paymodeList);
		
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL,this.getClass().getSimpleName());
		// setupPaymodeList enables the button again once counters load; printTicket then checks
		// the flag itself and only shows a toast.
		if (!PosConfig.PRITNER_ENABLED){
			btnPrint.setEnabled(false);
		}
		Bundle b;
		b = getIntent().getExtras();
		try{
			cashierID = b.getInt("cashierID");
			overrideID = b.getInt("overrideID");
			// getInt returns 0 for a missing key, so a missing override id falls back to the
			// cashier id.
			if (overrideID == 0){overrideID = cashierID;}
			mFunction = (Function)b.getSerializable("function");
			// A null function only shows the message; getCounters still runs because its request
			// does not use mFunction.
			if (mFunction ==  null){
				lblError.setTextColor(Color.RED);
				lblError.setText("Error Starting Function, Empty Function Intent.");
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
			getCounters();
		}catch(Exception e){
			lblError.setTextColor(Color.RED);
			lblError.setText("Error Starting Function. " + e.toString());
			mLog.e("Error Starting Function. " + e.toString());
		}
	}
	
	@Override
    public void onBackPressed() {
    	this.setResult(903);
    	mLog.i("Back Button Pressed, Switching To Previous Activity");
    	super.onBackPressed();
    }

	public void btnCancel(View v){
    	mLog.d("Function Aborted by User.");
    	// Finishes without setting a result code, unlike onBackPressed, which sets 903.
    	finish();
    }
	
	public void btnPrint(View v){
    	((BootstrapButton)findViewById(R.id.btnPrintCounters)).setEnabled(false);
    	printTicket();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code that printTicket uses to start PrintActivity.
		if (requestCode == 1001){ // PRINT ACTIVITY.
			switch(resultCode){
			case 903: // User Aborted Printing.
				mLog.d("Receipt Print Aborted by User");
				Toast.makeText(this, DcsSacoaUtils.getResourceString("ticketReceiptAborted", this), Toast.LENGTH_LONG).show();
				finish();
				break;
			case 901: // Print Success.
				mLog.d("Receipt Printed Successfully");
				Toast.makeText(this, DcsSacoaUtils.getResourceString("toastSuccess", this), Toast.LENGTH_LONG).show();
				finish();
				break;
			default: // Print Failed.
				mLog.d("Unexpected Exit, Printer Failed " + resultCode);
				Toast.makeText(this, "Unexpected Exit, Printer Failed " + resultCode, Toast.LENGTH_LONG).show();
				btnPrint.setEnabled(true);
				break;
			}
		}
	}
	
	// GO TO SERVER FOR DATA.
	public void getCounters(){
		try{
			JSONObject func  = new JSONObject();
			func.put("functionId",7); 
			// The cashier id comes from the global cashier, not from the intent extras read in
			// onCreate.
			func.put("cashierId",PosConfig.glb_Cashier.id);
			sendRequest(func);
			mLog.i("Starting Counters Balance. ");
		}catch(Exception e){
			mLog.e("Can not Get Paymode Coutners, Ex: " + e.getMessage());
			lblError.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", CounterBalanceActivity.this));
		}
	}
	
	private void sendRequest(JSONObject jsonFunction) {
		SetFunction setFunction = new SetFunction(jsonFunction, PosConfig.GET_TREASURY_BALANCE);
		setFunction.setFunctionListener( new GetJsonResultListener() {
			@Override
	        public void onCommitFinish(JSONObject response, Boolean ok ) {
				if(ok){
					Log.e("eee", response.toString());
					// The response object is turned back into a string and parsed again in
					// setupPaymodeList.
					setupPaymodeList(response.toString());
				}else {
					lblError.setText("Get Paymode Coutners Operation Failed: " + response);
					mLog.e("Get Paymode Coutners Failed: " + response);
				}
			}
	});
	setFunction.execute();
	}
	
	public void setupPaymodeList(String json){
		try{
		JSONObject  paramsObject = new JSONObject(json);
        // Only the "counters" array is used; a missing key throws and is reported by the catch
        // block.
        String jsonData = paramsObject.getJSONArray("counters").toString();
        
    	lstPaymodes = new ArrayList<PayModeList>();
    	lstPaymodes = new ConvertFromJSon(jsonData,true).toCountersList();
    	
    	// With an empty list no adapter is set and the print button keeps its current state.
    	if (lstPaymodes.size()>0){
    		mAdapter = new PaymodeListAdapter(CounterBalanceActivity.this, lstPaymodes);
			lstViewPaymodes.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			btnPrint.setEnabled(true);
    	}else{
    		lblError.setTextColor(Color.RED);
    		lblError.setText("No Counters Found");
    		mLog.i("No Counters Found");
    	}
		}catch (Exception e){
			lblError.setTextColor(Color.RED);
    		lblError.setText("Error Getting Counters . Ex: " + e.getMessage());
    		mLog.e("Error Getting Counters. Ex: " + e.getMessage());
        }
	}
	
	public void printTicket(){
		if (PosConfig.PRITNER_ENABLED){
			try{
		    	ReceiptInfo tkInfo = new ReceiptInfo();
		    	tkInfo.cashierName = PosConfig.glb_Cashier.lastName + ", " + PosConfig.glb_Cashier.firstName;
		    	tkInfo.receiptNro = "11";
		    	tkInfo.typeID = 2; // BALANCE TICKET.
		    	// The ticket body is built from the counters already loaded into lstPaymodes.
		    	tkInfo.json = ConvertToJSon.fromPayModeList(lstPaymodes);
		    	
	        	Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("printing", getApplicationContext()), Toast.LENGTH_LONG).show();
	        	Intent in = new Intent(this, PrintActivity.class);
	        	in.putExtra("ticketInfo", tkInfo);
	        	// PrintActivity's outcome comes back in onActivityResult under request code 1001.
	        	startActivityForResult(in, 1001);
	    }catch(Exception e){
	    	mLog.e("Error Creating Order Json" + e.getMessage());
	    	Toast.makeText(getApplicationContext(), "Printing Receipt Failed.", Toast.LENGTH_LONG).show();
	    	btnPrint.setEnabled(true);
	    }
		}else{
			Toast.makeText(getApplicationContext(),"Printer Disabled", Toast.LENGTH_LONG).show();
			mLog.d("Pritner Disabled, No Receipt");
		}
	}
}
