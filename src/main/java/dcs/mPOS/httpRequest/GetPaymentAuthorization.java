/*
 * Sends a payment authorization for one PaymentDetail to the server and reports approval, a
 * message and an optional card transaction id to a listener. doInBackground runs off the UI thread
 * and either returns a canned approval in demo mode or posts the payment fields. onPostExecute
 * runs on the UI thread and maps the reply's resultCode to a message. Background failures are
 * stored in errorFound and status instead of being thrown, and onPostExecute checks them first.
 * The Context is only used to look up localized messages for the known refusal codes.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetAuthResultListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPaymentAuthorization extends AsyncTask<Void, Void, JSONObject> {

    private GetAuthResultListener mListener;
    private Context mContext;
    private PaymentDetail pmDetail;
    private Boolean errorFound = false;
    private String status, provider;

    public GetPaymentAuthorization(PaymentDetail pymtDetail, Context context, String paymentProvider) {

        this.pmDetail = pymtDetail;
        this.mContext = context;
        this.provider = paymentProvider;
    }

    public void setListener(GetAuthResultListener eventListener) {
        mListener = eventListener;
    }

    public void onResultArrive(String result, Boolean authorized, Integer ccTrnId) {
        if(mListener!=null) mListener.onCommitFinish(result,authorized,ccTrnId);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (DemoModeConfig.ENABLED){
            try {

                return new JSONObject("{\"resultCode\":\"0\", \"transactionId\":\"123\",  \"returnTransactionId\":\"321\"  }");
            }
            catch (Exception ex) {

                errorFound = true;
                status = "Demo: " + ex.getMessage();
                return null;
            }
        }else {
            try {
                /*
                    0: OK
                    1: notEnoughBalance
                    2: PlaycardNotSold
                    3: TranCloudRejectedTransaction
                 */
                JSONObject jsonParam = new JSONObject();
                // The endpoint receives an array, so the single payment object is wrapped in a
                // one-element JSONArray.
                JSONArray jsArr = new JSONArray();
                jsonParam.put("creditCardAuthorizationReference", pmDetail.invoiceNro);
                jsonParam.put("provider", provider);
                jsonParam.put("playcardNumber", pmDetail.playcardNumber);
                jsonParam.put("amount", pmDetail.amount);
                jsonParam.put("gratuity", pmDetail.gratuity);
                // transactionType is always 1 for this request, and the invoice number is sent as
                // the card authorization reference.
                jsonParam.put("transactionType", 1);
                jsonParam.put("paymodeId", pmDetail.paymodeTypeId);
                jsArr.put(jsonParam);

                HttpDcsRequest request = new HttpDcsRequest(PosConfig.GET_PAYMENT_AUTHORIZE, jsArr);
                return request.execute();

            } catch (Exception ex) {

                errorFound = true;
                status = ex.getMessage();
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        if (errorFound){
            // Any exception from building or sending the request, including a demo JSON parse
            // error, ends here as a refusal with no transaction id.
            onResultArrive("Error from server: " + status, false, null);
        }
        else {
            try {
                int resultCode = jsonObject.getInt("resultCode");

                switch(resultCode) {
                    case 0://ok
                        // The transaction id is optional. When it is present it is read as an int,
                        // so the demo value "123" becomes 123; when it is absent the approval
                        // still goes through with a null id.
                        if(jsonObject.has("transactionId"))
                            onResultArrive("Approved", true, jsonObject.getInt("transactionId"));
                        else onResultArrive("Approved", true, null);
                        break;
                    case 1: //notEnoughBalance
                        onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_not_enough_balance", mContext), false, null);
                        break;
                    case 2://PlaycardNotSold
                        onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_playcard_not_sold", mContext), false, null);
                        break;
                    case 3://TranCloudRejectedTransaction
                        onResultArrive(DcsSacoaUtils.getResourceString("payment_authorize_trancloud_rejected", mContext), false, null);
                        break;
                    // Codes outside 0 to 3 are reported as a generic refusal rather than as an
                    // exception.
                    default:
                        onResultArrive("Undefined Error From server", false, null);
                        break;
                }
            } catch(Exception e){
                // Reached when the reply has no resultCode or has a non-numeric code or
                // transactionId. It is also reached when the reply is null without an exception,
                // in which case the text shows "null".
                onResultArrive("AuthorizePayment Failed. Response: " + jsonObject + " -Exception: " + e.getMessage(), false, null);
            }
        }
    }

}
