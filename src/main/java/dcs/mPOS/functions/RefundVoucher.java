/*
 * Reads a voucher barcode with the ZXing scanner, looks the voucher up, and returns it to the
 * caller as a negative-price product. Scanning starts at once in onCreate and again from btnScan.
 * onActivityResult passes the scanned text to sendRequest, which runs GetVoucherInfo
 * asynchronously. Only a voucher that is not yet redeemed and can be redeemed for cash is returned
 * with result 901; every other outcome shows an error and keeps the screen open.
 */
package dcs.mPOS.functions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.Refund_Voucher;
import dcs.mPOS.dataAdapter.PaymodeListAdapter;
import dcs.mPOS.eventListeners.GetVoucherListener;
import dcs.mPOS.httpRequest.GetVoucherInfo;
import dcs.mPOS.thirdPartyPayment.VoucherPayment;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;
import dcs.mPOS.utils.ScanActivity;

import java.util.ArrayList;

public class RefundVoucher extends FragmentActivity
{
	
	private int cashierID;
	private int overrideID;
	private Function mFunction;
	private ListView lstViewPaymodes;
	private TextView lblError;
	private PaymodeListAdapter mAdapter;
	private ArrayList<PayModeList> lstPaymodes;
	private BootstrapButton btnGo;
	private MLog mLog;

	
	
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.func_redeem_voucher);
		
		setRequestedOrientation(PosConfig.ORIENTATION);
		
		lblError = (TextView) findViewById(R.id.lbl_cashPull_error);
		lstViewPaymodes = (ListView) findViewById(R.id.list_paymodeList);
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		btnGo = (BootstrapButton) findViewById(R.id.btnRedeemVoucher);
		
		// With no extras, b is null and getInt throws; the catch then shows the error and no scan
		// starts.
		Bundle b = getIntent().getExtras();
		try
		{
			cashierID = b.getInt("cashierID");
			overrideID = b.getInt("overrideID");
			
			if(overrideID == 0)
			{overrideID = cashierID;}
			
			mFunction = (Function) b.getSerializable("function");
			
			if(mFunction == null)
			{
				lblError.setTextColor(Color.RED);
				lblError.setText("Error Starting Function, Empty Function Intent.");
				mLog.e("Error Starting Function, Empty Function Intent.");
			}
			
			// The scanner opens as soon as the screen is created, without waiting for a button
			// press.
			scanVoucher();
		}
		catch(Exception ex)
		{
			lblError.setTextColor(Color.RED);
			lblError.setText("Error Starting Function. " + ex.toString());
			mLog.e("Error Starting Function. " + ex.toString());
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onBackPressed()
	{
  		setResult(903);  			
  		mLog.i("Back Button Pressed, Switching To Previous Activity");
		super.onBackPressed();
	}
	
	public void btnScan(View view)
	{
		// Disabled while the scanner is open; onActivityResult turns it back on.
		btnGo.setEnabled(false);
		scanVoucher();
	}
	public void btnCancel(View view)
	{
		mLog.d("Function Aborted by User.");
		finish();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		// parseActivityResult returns null for results that are not from the scanner, and those go
		// to the default handling.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		
		if (result!= null) 
		{
            // Contents are null when the scan is cancelled, so no lookup is made.
            if(result.getContents() == null) 
            { 
              Toast.makeText(this, "", Toast.LENGTH_LONG).show();
            }
            else
            {
            	Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()), Toast.LENGTH_SHORT).show();

            	sendRequest(result.getContents());
            }
            
            // Re-enabled right after the lookup is started, before its result arrives.
            btnGo.setEnabled(true);
           
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
		
	}
	
	
	
	
	public void commit()
	{}
	
	private void sendRequest(String voucherId)
	{
		GetVoucherInfo getVoucher = new GetVoucherInfo(voucherId);
		
		getVoucher.setListener(new GetVoucherListener() 
		{
			
			@Override
			public void onDataArrive(String errorMsg, Refund_Voucher voucher) 
			{
				// A non-null errorMsg is checked first; voucher is read only after that.
				if(errorMsg!=null)
				{
					//error on getting data
					showInvalidVoucher(errorMsg);
				}
				else if(voucher.amount == -1.0D)
				{
					//error on getting data, invalid voucher amount
					showInvalidVoucher("Voucher ID not Found. Id: " + voucherId);
				}
				else
				{
					
					//return valid voucher
					if(!voucher.redeemed && voucher.redeemedableForCash)
					{
						Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("toastSuccess",getApplicationContext()), Toast.LENGTH_LONG).show();
						
					     // The refund is returned as a product with a negative price
					     Product product = new Product(0, "Refund Voucher #"+voucherId, 0.0, false, "test", (double)voucher.amount*-1.0, Double.parseDouble("1"), false, false, false, false, false, false, 0);
					     // The price is the voucher amount negated, so a voucher of 15.0 becomes a
					     // product priced -15.0 with quantity 1.
					     product.isDefaultCardSellProduct = false;
					     
					     // The voucher id and amount travel with the product as string parameters
					     // of its external payment.
					     VoucherPayment extPayment = new VoucherPayment();
					     extPayment.setParam("id",voucherId.toString());
					     extPayment.setParam("amount", voucher.amount.toString());
					     
					     product.externalPayment = extPayment;
	                     Intent resultIntent = new Intent();
	                     resultIntent.putExtra("product", product);
	                     // 901 with the "product" extra hands the refund line back to the calling
	                     // screen.
	                     setResult(901,resultIntent);
	                     finish();
					}
					else
					{
						//Not redeemable
						showInvalidVoucher("Voucher Not Redeemable. Id: " + voucherId);
					}
					
				}
			}
		});
		
		getVoucher.execute();
		
		
	}
	
	
	
	/**
	 * Only the log gets the detailed message; the label always shows the same localized text.
	 */
	private void showInvalidVoucher(String msg)
	{
		mLog.e("Refund Voucher Failed: " + msg);
		lblError.setTextColor(Color.RED);
		lblError.setText(DcsSacoaUtils.getResourceString("invalid_refund_voucher",getApplicationContext()));
	}
	
	/**
	 * Opens ScanActivity for one-dimensional barcodes on camera 0 with orientation unlocked. A
	 * failure to start is only logged.
	 */
	public void scanVoucher()
	{
		try
	      {
	        IntentIntegrator integrator = new IntentIntegrator(this);
	        integrator.setCaptureActivity(ScanActivity.class);
	        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
	        integrator.setPrompt("Scan a barcode");
	        integrator.setCameraId(0);
	        integrator.setBeepEnabled(true);
	        integrator.setOrientationLocked(false);
	        integrator.initiateScan();
	      
	      }
	      catch(Exception ex)
	      {
	        mLog.e(ex.getMessage());
	      }
	}

}
