package dcs.mPOS.functions;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

/**
 * Opens a CRM web page in a WebView for functions 11 to 14.
 */
public class CRMModule extends FragmentActivity{
	
	private MLog mLog;
	private Function mFunction;
	private String cardNumber;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DcsSacoaUtils.changeLanguage(this.getApplicationContext(), PosConfig.Language);
        setContentView(R.layout.func_crm_module);
        setRequestedOrientation(PosConfig.ORIENTATION);
        mLog = new MLog(this.getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
        
        Bundle b = getIntent().getExtras(); 
        try {
	        // A missing extras bundle or function ends in the catch below.
	        mFunction = (Function) b.getSerializable("function"); 
	        cardNumber = b.getString("cardNumber");
	        
	        // Functions 12 and 13 put the card number in their URL, so they need a selected card.
	        if(cardNumber == null &&(  mFunction.id==12 || mFunction.id==13)) {
	        	Toast.makeText(this.getApplicationContext(), "Please Select a Card First.", Toast.LENGTH_LONG).show();
	        	mLog.d("CRM Module: No Card Selected for Function:"+ mFunction.id);
	        	finish();
	        	return;
	        }
	        
	        // A null CRM_HOST or CRM turned off closes the activity before any URL is built.
	        if(!PosConfig.CRM_ENABLED || PosConfig.CRM_HOST==null) {
	        	Toast.makeText(this.getApplicationContext(), "CRM Disabled" , Toast.LENGTH_LONG).show();
	        	mLog.d("CRM Module Is Disabled On mPosSettings.");
	        	finish();
	        	return;
	        }
	        // An unknown function ID throws here, and no page is loaded.
	        String cmrUrl= getCRMUrl(mFunction.id);
	        // Init WebView
	        WebView mWebview= (WebView)findViewById(R.id.webView_CRM);
	        WebSettings wbset = mWebview.getSettings();
	        wbset.setJavaScriptEnabled(true);
	        // A WebViewClient keeps link navigation inside this WebView instead of handing it to a
	        // browser.
	        mWebview.setWebViewClient(new WebViewClient());
	        mWebview.loadUrl(cmrUrl);
	        
        }catch(Exception e) {
        	mLog.e("Error Starting Function. "+e.toString());
        	return;
        }
	}
	/**
	 * Generates Url For Web View.
	 * 
	 * Available Endpoints: lookup, signup, card_lookup, signup_full.
	 * @param functionId Function ID from mPOS. Card functions will add cardNumber to query string.
	 * @return CRM Url for the given function.
	 * @throws Exception If no valid endpoint ID is provided.
	 */
	public String getCRMUrl(int functionId) throws Exception {
		switch(functionId) {
			case 13: //CRM Card Lookup 
				return PosConfig.CRM_HOST + "card_lookup/?pos_id=" + PosConfig.glb_Device.deviceName+"&cardnumber="+cardNumber; 
			case 12: //CRM Player Signup 
				return PosConfig.CRM_HOST + "signup/?pos_id=" + PosConfig.glb_Device.deviceName+"&cardnumber="+cardNumber; 
			case 11: //CRM Player Lookup 
				return PosConfig.CRM_HOST + "lookup/?pos_id=" + PosConfig.glb_Device.deviceName; 
			case 14: //CRM Player Signup Full
				return PosConfig.CRM_HOST + "signup_full/?pos_id=" + PosConfig.glb_Device.deviceName;
			default:
				throw new Exception("Invalid Function ID");
		}
	}
	
	@Override
	public void onBackPressed() {
		// 903 marks a back press. btnCancel finishes without setting a result code.
		this.setResult(903);
		mLog.i("Back Button Pressed, Switching To Previous Activity");
	    super.onBackPressed();
	}
	
	//Methods Region
	
	/**
	 * Btn Cancel Click Event For XML Layout
	 * Just Finish Function.
	 * @param v
	 */
	public void btnCancel(View v) {
		
		mLog.d("Function Aborted by User.");
		this.finish();
	}
	
}
