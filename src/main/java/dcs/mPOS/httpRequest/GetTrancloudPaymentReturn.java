/*
 * Sends a return request for a card payment described by a PaymentDetail, off the UI thread, and
 * reports the outcome to a single GetAuthResultListener through onCommitFinish. doInBackground
 * posts the payment fields to PosConfig.GET_CC_TRANCLOUD_RETURN_PAYMENT, or builds a fixed
 * approved reply in demo mode, and records any failure in status and errorFound. onPostExecute
 * then turns the reply's resultCode into a message, a success flag and, when the reply has one,
 * the return transaction id.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetAuthResultListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import org.json.JSONObject;

/**
 * Requests a payment return from Trancloud.
 */
public class GetTrancloudPaymentReturn extends AsyncTask<Void, Void, JSONObject> {

    private String status;
    private Boolean errorFound = false;
    private GetAuthResultListener mListener;
    private PaymentDetail pmDetail;
    private Context mContext;
    private String provider;

    /**
     * The PaymentDetail fills the request body on the worker thread. The Context is used only in
     * onPostExecute, to look up localized messages.
     */
    public GetTrancloudPaymentReturn(PaymentDetail pd, Context context,String provider) {
        super();
        pmDetail = pd;
        mContext = context;
        this.provider = provider;
    }

    public void setListener(GetAuthResultListener eventListener) {
        mListener = eventListener;
    }

    public void onResultArrive(String result, Boolean success, Integer trnId) {
        if (mListener != null) {
            mListener.onCommitFinish(result, success,trnId);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        if (DemoModeConfig.ENABLED) {
            try {
                return new JSONObject("{" +
                        "\"resultCode\":\"0\", " +
                        "\"transactionId\":\"123\", " +
                        " \"returnTransactionId\":\"321\" " +
                        " }"
                );
            } catch (Exception e) {
                status = "Demo: " + e.getMessage();
                errorFound = true;
                return null;
            }
        } else {
            JSONObject jsonParam;
            try {
                jsonParam = new JSONObject();
                jsonParam.put("provider", provider);
                jsonParam.put("playcardNumber", pmDetail.playcardNumber);
                jsonParam.put("purchaseAmount", pmDetail.amount);
                jsonParam.put("gratuity", pmDetail.gratuity);
                jsonParam.put("transactionType", 3);
                jsonParam.put("paymodeId", pmDetail.paymodeTypeId);
                jsonParam.put("logCreditCardTransactionId", pmDetail.creditCardAuthorizationReference);
                jsonParam.put("InvoiceId", pmDetail.invoiceNro);
                return new HttpDcsRequest(PosConfig.GET_CC_TRANCLOUD_RETURN_PAYMENT, jsonParam).execute();
            } catch (Exception e) {
                status = e.getMessage();
                errorFound = true;
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Every failure recorded in doInBackground gets this prefix and no transaction id,
        // including the demo parse error.
        if (errorFound) {
            onResultArrive("Error from server: " + status, false, null);
            return; // End Execution
        }

        // Map the server result code to a message for the listener
        try {
            // The org.json getInt method also accepts numeric strings. So the demo reply's "0" and
            // "321" read as 0 and 321, and a demo run reports ("Approved", true, 321).
            int resultCode = result.getInt("resultCode");
            switch (resultCode) {
                case 0:
                    // A code 0 reply without returnTransactionId still counts as approved, but the
                    // listener receives a null id.
                    if (result.has("returnTransactionId")) {
                        onResultArrive("Approved", true, result.getInt("returnTransactionId"));
                    }else{
                        onResultArrive("Approved", true, null);
                    }
                    break;
                case 1:
                    // Codes 1 to 3 map to localized strings looked up by resource name with
                    // mContext. Any other code falls through to the default message.
                    onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_not_enough_balance", mContext), false, null);
                    break;
                case 2:
                    onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_playcard_not_sold", mContext), false, null);
                    break;
                case 3:
                    onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_trancloud_rejected", mContext), false, null);
                    break;
                default:
                    onResultArrive("Undefined Error From server", false, null);
                    break;
            }
        } catch (Exception e) {
            // A missing or non-numeric resultCode ends up here, and so does a null result. The raw
            // reply is appended to the message and prints as null in the last case.
            onResultArrive("AuthorizePayment Failed. Response: " + result + " -Exception: " + e.getMessage(),false, null);
        }

    }
}
