package dcs.mPOS.functions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

/**
 * Treasury cash pull: an amount per cash paymode and a reason are sent to the server, then printed
 * as a treasury receipt through PrintActivity, using request code 1001.
 */
public class CashPullActivity extends FragmentActivity
{

	private Function mFunction;
	private ListView lstViewPaymodes;
	private TextView lblError;
	private PaymodeListAdapter mAdapter;
	private ArrayList<PayModeList> lstPaymodes;
	private BootstrapButton btnGo;
	private EditText text;
	private MLog mLog;
	private String reason;

	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.func_cash_pull_layout);

		setRequestedOrientation(PosConfig.ORIENTATION);

		lblError = (TextView) findViewById(R.id.lbl_cashPull_error);
		lstViewPaymodes = (ListView) findViewById(R.id.list_paymodeList);
		text = (EditText) findViewById(R.id.txt_CashOut_InputReason);
		btnGo = (BootstrapButton) findViewById(R.id.btnCashPullCommit);
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

		try
		{
			mFunction = (Function) getIntent().getExtras().getSerializable("function");

			// A missing function only shows an error; the paymode list is still built below.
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
		setResult(903);
		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}

	public void btnCommit(View view)
	{
		// Disabled before committing so a second tap cannot send a second cash pull. Failure
		// paths turn it back on.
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
					// The cash pull is already sent, so the commit button stays off.
					mLog.d("Unexpected Exit, Printer Failed "+resultCode);
					Toast.makeText(this, "Unexpected Exit, Printer Failed "+resultCode,Toast.LENGTH_LONG).show();
			}
		}

	}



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

			// A cash pull needs a positive total and a non-empty reason.
			if(tot>0)
			{
				if(!text.getText().toString().equals(""))
				{

					reason = text.getText().toString ();
					// start request
					JSONObject func = new JSONObject();
					func.put("functionId", 5);
					func.put("reason", reason);
					func.put("cash", paymodes);
					func.put("cashierId", PosConfig.glb_Cashier.id);
					mLog.i("Starting CashPull. ");
					sendRequest(func);
				}
				else
				{
					mLog.i("Can not Commit CashPull, Empty Reason.");
					text.setBackgroundColor(Color.RED);
					Toast.makeText(this,DcsSacoaUtils.getResourceString("error_CashPull_EmptyReason",this), Toast.LENGTH_SHORT).show();
					btnGo.setEnabled(true);
				}
			}
			else
			{
				mLog.i("Can not Commit CashPull, Empty Amount.");
				Toast.makeText(this,DcsSacoaUtils.getResourceString("error_CashPull_EmptyAmt",this), Toast.LENGTH_SHORT).show();
				btnGo.setEnabled(true);
			}
		}
		catch(Exception ex)
		{
			mLog.e("Can not Commit CashPull, Ex: "+ex.getMessage());
			lblError.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",this));
			btnGo.setEnabled(true);
		}
	}




	private void sendRequest(JSONObject jsonRequest)
	{
		SetFunction setFunction = new SetFunction(jsonRequest,PosConfig.SET_TREASURY_CASHPULL);

		setFunction.setFunctionListener(new GetJsonResultListener()
		{
			@Override
			public void onCommitFinish(JSONObject result, Boolean success)
			{
				if(success)
				{
					Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()), Toast.LENGTH_LONG).show();
					CashPullActivity.this.mLog.d("CashPull Completed Succesfully.");
					printTicket();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Operation Failed: "+result, Toast.LENGTH_LONG).show();
					lblError.setText("CashPull Operation Failed: "+result);
					btnGo.setEnabled(true);
					CashPullActivity.this.mLog.e("CashPull Failed: " +result);
				}
			}
		});

		setFunction.execute();
	}




	public void setupPaymodeList()
	{
		int lenght = PosConfig.glb_lstPaymodes.size();
		lstPaymodes = new ArrayList<PayModeList>();
		PayModeList pm;

		for(int i=0;i<lenght;i++)
		{
			// Only cash paymodes (type 1) are offered, each starting at 0.0.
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
		final int _position = position;

		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();

		Bundle args = new Bundle();

		RequestQty getQty = new RequestQty();

		String title = lstPaymodes.get(_position).name+"  -  ";
		title+=DcsSacoaUtils.getResourceString("requestqy_CurrentAmt",this)+"   "+PosConfig.MONEY_FORMAT.format(lstPaymodes.get(_position).amount);

		args.putString("title", title);
		args.putString("newAmt", DcsSacoaUtils.getResourceString("requestqy_NewAmt",this));
		getQty.setArguments(args);

		getQty.show(ft, "requestQty");

		getQty.setRequestQtyListener(new RequestQtyListener()
		{
			@Override
			public void onQtySelected(Double qty)
			{
				// The entered value replaces the amount rather than adding to it.
				lstPaymodes.get(_position).amount = qty;
				mAdapter.notifyDataSetChanged();
			}
		});
	}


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
				// The reason travels to the receipt on the first paymode only.
				lstPaymodes.get(0).reason = reason;
				tkInfo.json = ConvertToJSon.fromPayModeList(lstPaymodes);

				Toast.makeText(getApplicationContext(),DcsSacoaUtils.getResourceString("printing",getApplicationContext()), Toast.LENGTH_LONG).show();
				Intent in = new Intent(this,PrintActivity.class);
				in.putExtra("ticketInfo", tkInfo);
				startActivityForResult(in, 1001);
			}
			catch(Exception ex)
			{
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
