/*
 * Opens the party-booking web page in a WebView, passing the cashier, device and store in the
 * query string. Before loading, it requires a selected card for function ids 12 and 13 and a
 * configured OPB_HOST, and it finishes with a toast when either check fails. Any exception is only
 * logged, and the activity stays open with an empty WebView.
 */
package dcs.mPOS.functions;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

public class OPBModule extends FragmentActivity {
    private Function mFunction;
    private String cardNumber;
    private MLog mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);

        setContentView(R.layout.func_opb_module);
        setRequestedOrientation(PosConfig.ORIENTATION);

        mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

        Bundle b = getIntent().getExtras();
        try {
            //Get the Function that has been requested.
            mFunction = (Function) b.getSerializable("function");
            cardNumber = b.getString("cardNumber");

            //Stop if functions requires card information, and is not set.
            if (cardNumber == null && (mFunction.id == 12 || mFunction.id == 13)) {
                Toast.makeText(getApplicationContext(), "Please Select a Card First.", Toast.LENGTH_LONG).show();
                mLog.d("CRM Module: No Card Selected for Function:" + mFunction.id);

                finish();
                return;
            }

            // A null or empty host means party booking is turned off for this POS.
            if(PosConfig.OPB_HOST == null || PosConfig.OPB_HOST.isEmpty()){
                Toast.makeText(getApplicationContext(), "Party Booking Disabled", Toast.LENGTH_LONG).show();
                mLog.d("OPB Module Is Disabled, no OPB_HOST defined .");

                finish();
                return;
            }

            String cmrUrl = getCRMUrl(mFunction.id);

            WebView mWebview;
            mWebview = (WebView)findViewById(R.id.webView_CRM);
            WebSettings wbset = mWebview.getSettings();
            wbset.setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of opening
            // an external browser.
            mWebview.setWebViewClient(new WebViewClient());
            mWebview.loadUrl(cmrUrl);

        } catch (Exception e) {
            mLog.e("Error Starting Function. " + e.toString());
        }
    }

    /**
     * OPB_HOST is joined directly to "POS/home", so it must supply its own trailing separator.
     * Only the cashier names are URL-encoded as UTF-8, through String.valueOf, so a null name
     * becomes the text "null". The other values are appended as they are.
     */
    public String getCRMUrl(int functionId) throws Exception{
        String tmpUrl = PosConfig.OPB_HOST
                + "POS/home?CashierID=" + PosConfig.glb_Cashier.id
                + "&CashierFName=" + URLEncoder.encode(String.valueOf(PosConfig.glb_Cashier.firstName), "UTF-8")
                + "&CashierLName=" + URLEncoder.encode(String.valueOf(PosConfig.glb_Cashier.lastName), "UTF-8")
                + "&posid=" + PosConfig.glb_Device.computerId

                + "&posid=" +  PosConfig.glb_Device.computerId + ""
                + "&Store=" + PosConfig.STOREID
                + "&StoreName="+  PosConfig.glb_Device.computerId;

        return tmpUrl;
    }

    @Override
    public void onBackPressed() {
        // 903 tells the caller the user went back; btnCancel below finishes without setting any
        // result code.
        setResult(903);
        mLog.i("Back Button Pressed, Switching To Previous Activity");
        super.onBackPressed();
    }

    public void btnCancel(View v) {
        mLog.d("Function Aborted by User.");
        finish();
    }
}
