/*
 * Records a treasury payout: the cashier enters an amount for each cash-type paymode and a reason,
 * and the activity posts them to a server endpoint. A successful post then prints a receipt
 * through PrintActivity. setupPaymodeList fills lstPaymodes, and changeQty edits the amounts
 * through a RequestQty dialog. commit checks the total and the reason, builds the JSON and passes
 * it to sendRequest. On success, printTicket runs, and onActivityResult closes the screen once the
 * print result arrives. btnGo is switched off while a commit is in flight and switched back on
 * only after a failure, so one payout is sent per press.
 */
package dcs.mPOS.functions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import dcs.mPOS.eventListeners.RequestQtyListener;
import dcs.mPOS.fragments.RequestQty;
import dcs.mPOS.httpRequest.SetFunction;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.utils.ConvertToJSon;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOutActivity extends FragmentActivity
{
	
	/**
	 * Both ids are read from the intent extras; overrideID falls back to cashierID when the extra
	 * is missing or 0.
	 */
	private int cashierID;
	private int overrideID;
	/**
	 * Taken from the "function" extra; when it is null, an error is shown but the paymode list is
	 * still built.
	 */
	private Function mFunction;
	private ListView lstViewPaymodes;
	private TextView lblError;
	private PaymodeListAdapter mAdapter;
	/**
	 * One entry per type-1 paymode, starting at 0.0. It is shared by the adapter, commit and
	 * printTicket.
	 */
	private ArrayList<PayModeList> lstPaymodes;
	private BootstrapButton btnGo;
	private EditText text;
	private MLog mLog;
	/**
	 * Set by commit just before the request, then copied into the receipt by printTicket.
	 */
	private String reason;
	// Layout, function id and endpoint of this treasury form; CashPullActivity sets its own.
	protected int layout = R.layout.func_pay_out;
	protected int functionId = 6;
	protected String endPoint = PosConfig.SET_TREASURY_PAYOUT;
	
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(layout);
		
		setRequestedOrientation(PosConfig.ORIENTATION);
		
		lblError = (TextView) findViewById(R.id.lbl_cashOut_error);
		lstViewPaymodes = (ListView) findViewById(R.id.list_paymodeList);
		text = (EditText) findViewById(R.id.txt_CashOut_InputReason);
		btnGo = (BootstrapButton) findViewById(R.id.btnPayOutCommit);
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		// With no extras, b is null and the first getInt throws; the catch below then shows the
		// error and setupPaymodeList never runs.
		Bundle b = getIntent().getExtras();
		try
		{
			cashierID = b.getInt("cashierID");
			overrideID = b.getInt("overrideID");
			
			if(overrideID == 0)
			{overrideID = cashierID;}
			
			mFunction = (Function) b.getSerializable("function");
			
			
			// Pressing Enter in the reason field commits the payout
			text.setOnKeyListener(new View.OnKeyListener() 
			{
			    public boolean onKey(View v, int keyCode, KeyEvent event) 
			    {
			        // Acting only on ACTION_DOWN keeps the key release from committing a second
			        // time. Returning false still lets the field handle the key itself.
			        if (event.getAction() == KeyEvent.ACTION_DOWN) 
			        {
			            switch (keyCode) 
			            {
			                case KeyEvent.KEYCODE_ENTER:
			                	// The enabled check stops repeated Enter presses from sending
			                	// again while a commit is pending.
			                	if (btnGo.isEnabled())
			                	{
			                		btnGo.setEnabled(false);
			                		commit();
			                	}
			                default:
			                break;
			            }
			        }      
			        return false;
			    }
			});
			
			
			if(mFunction == null)
			{
				lblError.setTextColor(Color.RED);
				lblError.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
				mLog.e("Error Starting Function, Empty Function Intent.");
			}

			setupPaymodeList();
		}
		catch(Exception ex)
		{
			lblError.setTextColor(Color.RED);
			lblError.setText(DcsSacoaUtils.getResourceString("error_function_stop",this));
			mLog.e("Error Starting Function. " + ex.toString());
		}
		
	}
	
	public void onBackPressed()
	{
  		// 903 is the same code this class reads from the print screen as "aborted by user".
  		setResult(903);  			
  		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}
	
	public void btnCommit(View view)
	{
		// Disabled before commit so a second tap can't post twice; commit or the request listener
		// turns it back on after a failure.
		btnGo.setEnabled(false);
		commit();
	}
	public void btnCancel(View view)
	{
		mLog.d("Function Aborted by User.");
		finish();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code printTicket uses to start PrintActivity.
		if (requestCode == 1001) 
		{
			switch (resultCode) 
			{
				case 901:
					mLog.d("Receipt Printed Successfully");
					Toast.makeText(this, DcsSacoaUtils.getResourceString("toastSuccess",this),Toast.LENGTH_LONG).show();
					finish();
					break;
				case 903:
					mLog.d("Receipt Print Aborted by User");
					Toast.makeText(this, DcsSacoaUtils.getResourceString("ticketReceiptAborted",this),Toast.LENGTH_LONG).show(); 
					finish();
					break;
				default:
					mLog.d("Unexpected Exit, Printer Failed "+resultCode);
					Toast.makeText(this, "Unexpected Exit, Printer Failed "+resultCode,Toast.LENGTH_LONG).show(); 
					// Any other printer result keeps the screen open with btnGo still off, since
					// the payout is already recorded.
					btnGo.setEnabled(false);
			}
		}	

	}
	
	
	
	/**
	 * Sums every paymode amount and sends all of them, including the zero ones. For example,
	 * amounts 20.0 and 0.0 give a total of 20 and a two-element "cash" array. A total of 0 or
	 * less, or an empty reason, stops the commit and re-enables btnGo.
	 */
	public void commit()
	{
		
		text.setBackgroundColor(Color.WHITE);
		
		JSONArray paymodes = new JSONArray();
		JSONObject paymode;
		
		try
		{
			int count = lstPaymodes.size();
			double tot = 0;
			
			for(int i=0;i<count;i++)
			{
				tot+=lstPaymodes.get(i).amount;
				 paymode = new JSONObject();
				 paymode.put("currencyId",lstPaymodes.get(i).id);
				 paymode.put("amount",lstPaymodes.get(i).amount);
				 paymodes.put(paymode);
			}
			
			if(tot>0)
			{
				// Only an exactly empty string is rejected; a reason made only of spaces passes.
				if(!text.getText().toString().equals(""))
				{
			
					reason = text.getText().toString ();
					// start request
					JSONObject func = new JSONObject();
					func.put("functionId", functionId);
					func.put("reason", reason);
					func.put("cash", paymodes);
					// The cashier id comes from the global cashier, not from the cashierID extra.
					func.put("cashierId", PosConfig.glb_Cashier.id);
					mLog.i("Starting PayOut. ");	
					sendRequest(func);
				}
				else
				{
					mLog.i("Can not Commit PayOut, Empty Reason.");
					text.setBackgroundColor(Color.RED);
					Toast.makeText(this,DcsSacoaUtils.getResourceString("error_CashPull_EmptyReason",this), Toast.LENGTH_SHORT).show();	
					btnGo.setEnabled(true);
				}
			}
			else
			{
				mLog.i("Can not Commit PayOut, Empty Amount.");
				Toast.makeText(this,DcsSacoaUtils.getResourceString("error_CashPull_EmptyAmt",this), Toast.LENGTH_SHORT).show();	
				btnGo.setEnabled(true);
			}
		}
		catch(Exception ex)
		{
			mLog.e("Can not Commit PayOut, Ex: "+ex.getMessage());
			lblError.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",this));
			btnGo.setEnabled(true);
		}
	}
	
	
	
	
	/**
	 * SetFunction runs the post and calls back with the result. On success the receipt is printed;
	 * on failure the result is shown and btnGo is re-enabled for a retry.
	 */
	private void sendRequest(JSONObject jsonRequest)
	{
				
				SetFunction setFunction = new SetFunction(jsonRequest,endPoint);
				

				setFunction.setFunctionListener(new GetJsonResultListener() 
				{
						@Override
						public void onCommitFinish(JSONObject result, Boolean success) 
						{
							if(success)
							{
								
								Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()), Toast.LENGTH_LONG).show();	
								PayOutActivity.this.mLog.d("PayOut Completed Succesfully.");
								// btnGo stays disabled here, so the payout can't be sent again
								// while printing.
								printTicket();
			
							}
							else
							{
								Toast.makeText(getApplicationContext(),"Operation Failed: "+result, Toast.LENGTH_LONG).show();	
								lblError.setText(endPoint+" Operation Failed: "+result);	
								btnGo.setEnabled(true);
								PayOutActivity.this.mLog.e("PayOut Failed: " +result);
								
							}
									
						}
			
					});
					
					setFunction.execute();
	}
	
	
	
	
	/**
	 * Keeps only paymodes whose type is 1, each wrapped with a starting amount of 0.0. A tap on a
	 * row opens the amount dialog for that position.
	 */
	public void setupPaymodeList()
	{
		int lenght = PosConfig.glb_lstPaymodes.size(); 
		lstPaymodes = new ArrayList<PayModeList>();
		PayModeList pm;
		
		for(int i=0;i<lenght;i++)
		{
			if(PosConfig.glb_lstPaymodes.get(i).type.intValue() == 1)
			{
				 pm = new PayModeList(PosConfig.glb_lstPaymodes.get(i),0.0);
				 lstPaymodes.add(pm);
			}
		}
		
		

		mAdapter = new PaymodeListAdapter(this, lstPaymodes);
        lstViewPaymodes.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        
        lstViewPaymodes.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	changeQty(position);
            }
          });
		
	}
	
	
	
	public void changeQty(int position)
	{
		// Final copy so the dialog listener can update the row tapped, even after the method
		// returns.
		final int _position = position;
		
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();

		Bundle args = new Bundle();
		
		RequestQty getQty = new RequestQty();
		
		String title = lstPaymodes.get(_position).name+"  -  ";
		title+=DcsSacoaUtils.getResourceString("requestqy_CurrentAmt",this)+"   ";
		
		
		
		args.putString("title", title);
		args.putString("newAmt", DcsSacoaUtils.getResourceString("requestqy_NewAmt",this));
		getQty.setArguments(args);
		
		getQty.show(ft, "requestQty");
		
		getQty.setRequestQtyListener(new RequestQtyListener() 
		{
			@Override
			public void onQtySelected(Double qty) 
			{
				// The dialog's value replaces the row amount instead of adding to it; commit later
				// reads it.
				lstPaymodes.get(_position).amount = qty;
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
	/**
	 * With the printer enabled, builds a ReceiptInfo from the cashier name and the paymode list
	 * and starts PrintActivity with code 1001. With it disabled, the screen just closes, since the
	 * payout is already recorded.
	 */
	public void printTicket()
	{
		
		
		if(PosConfig.PRITNER_ENABLED)
		{
			
			
			try
			{
				ReceiptInfo tkInfo = new ReceiptInfo();
				tkInfo.cashierName = PosConfig.glb_Cashier.lastName+", "+PosConfig.glb_Cashier.firstName;
				tkInfo.receiptNro = "11";
				tkInfo.typeID = 2;
				// The reason rides on the first paymode entry so the JSON converter includes it in
				// the receipt.
				lstPaymodes.get(0).reason = reason;
				tkInfo.json = ConvertToJSon.fromPayModeList(lstPaymodes);
				
				
				
				Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("printing",getApplicationContext()), Toast.LENGTH_LONG).show();
				Intent in = new Intent(this,PrintActivity.class);
				in.putExtra("ticketInfo", tkInfo);
				startActivityForResult(in, 1001);
			}
			catch(Exception ex)
			{
				// If building the receipt fails, the activity stays open with btnGo disabled.
				mLog.e("Error Creating Order Json"+ex.getMessage());
				Toast.makeText(getApplicationContext(),"Printing Receipt Failed.", Toast.LENGTH_LONG).show();
			}
			
		}
		else
		{
			Toast.makeText(getApplicationContext(),"Printer Disabled", Toast.LENGTH_LONG).show();
			mLog.d("Pritner Disabled, No Receipt");
			finish();
		}	
	}
 
}
