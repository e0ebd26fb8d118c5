/*
 * Authorizes card payments by posting JSON requests over HTTPS to a configured gateway address.
 * initReader opens a USB card reader. On a valid swipe, its listener splits the encrypted data
 * into block and key, closes the reader and calls processTransaction. The sale, manual and void
 * methods build a field map, turn it into JSON, derive the URL and Basic auth header, and pass
 * them to sendJson, which runs PaymentAsyncTask off the calling thread. The task's result, or any
 * failure while building the request, reaches the registered listener through
 * onAuthorizationArrive.
 */
package dcs.mPOS.creditCard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.DynamagUSB;
import dcs.mPOS.utils.MLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Mercury_cc implements IAuthorizer {

    /**
     * Created by initReader and set back to null by disconnectReader, so it is null before the
     * first init and after any close.
     */
    private DynamagUSB usbReader;
    private boolean authoizerReady = false;
    private Context mContext;

    public DcsAuthorizationListener mListener;
    /**
     * Shared transaction passed to the constructor. The swipe callback writes the encrypted block
     * and key into it, and voidSaleByRecordNo reads its authCode and recordNo.
     */
    private CCTransaction transInfo;
    private MLog mLog;
    /**
     * Text of the latest reader event, overwritten by each status change. Only case 0 also starts
     * a transaction.
     */
    public String status;

    public Mercury_cc(Context context, CCTransaction trans) {
        mContext = context;
        transInfo = trans;
        mLog = new MLog(context, PosConfig.LOG_LEVEL, "Mercury Certification");
    }

    @Override
    public void SetDcsAuthorizationListener(DcsAuthorizationListener eventListener) {
        this.mListener = eventListener;
    }

    @Override
    public void onAuthorizationArrive(Boolean isAuthorized, String responce) {
        // With no listener registered, results are dropped without notice.
        if (this.mListener != null) {
            this.mListener.onResponseArrive(isAuthorized, responce);
        }
    }

    @Override
    public void initReader() {
        // A new reader object is made on every call, and clearCardData discards data left from an
        // earlier swipe.
        usbReader = new DynamagUSB(mContext, true);
        usbReader.clearCardData();

        usbReader.setListener(new CardDataEventListener() {
            @Override
            public void onDataChange(int statusID) {
                // Only codes 0 to 4 are handled. Any other code leaves status unchanged.
                switch (statusID) {

                    case 0: { //valid data captured
                        //a valid credit card has been scanned correctly
                        status = "USB Reader: Valid Credit Card. Authorizing Credit Card...";
                        //the reader data holds the encrypted block and the encrypted key separated by ';'
                        try {
                            // For example, encData "X;Y" gives block "X" and key "Y". Data with no
                            // ';' or with two of them does not give exactly two parts, so it is
                            // reported as missing.
                            String[] tmp = usbReader.encData.split(";");
                            if (tmp.length == 2) {
                                transInfo.encryptedBlock = tmp[0];
                                transInfo.encryptedKey = tmp[1];
                                // The reader is closed and released before the request starts, so
                                // another swipe needs a new call to initReader.
                                disconnectReader();

                                processTransaction(transInfo);
                            } else{
                                onAuthorizationArrive(false, "Card Data Missing");
                            }
                        } catch (Exception ex) {
                            // This also covers encData being null, since calling split on null
                            // throws a NullPointerException.
                            onAuthorizationArrive(false, "Error getting card Data");
                        }
                        break;
                    }
                    // Codes 4, 1, 3 and 2 only update status. The listener is not told about them.
                    case 4: { //invalid data captured
                        status = "USB Reader: Invalid Track Information. Status" + usbReader.getStatus();
                        break;
                    }

                    case 1: { //device disconnected
                        status = "USB Reader Disconnected. " + usbReader.getStatus();
                        break;
                    }

                    case 3: { //device hardware error
                        status = "USB Reader Error: " + usbReader.getStatus();
                        break;
                    }

                    case 2: { //device connected
                        status = "USB Reader Connected. ";
                        break;
                    }
                }
            }
        });

        // The device is opened only when it is not already open.
        if (!usbReader.isDeviceOpen()) {
            usbReader.openDevice();
        }
    }

    @Override
    public void processTransaction(CCTransaction trans) {
        // The map becomes the JSON body. Since it is a HashMap, the order of keys in the JSON is
        // not fixed.
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("InvoiceNo", trans.invoiceNro);
            map.put("RefNo", trans.refNro);
            map.put("Memo", "mPos v 1.x");
            map.put("Purchase", PosConfig.MONEY_FORMAT.format(trans.amount));
            map.put("LaneID", trans.laneID);
            // The global cashier is read here. If it or its id is null, the exception is caught
            // below and reported as a failure before any request is made.
            map.put("OperatorID", PosConfig.glb_Cashier.id.toString());

            map.put("Frequency", "OneTime");
            // This field gets a fixed literal rather than a real record number. voidSaleByRecordNo
            // later sends transInfo.recordNo in the same field.
            map.put("RecordNo", "RecordNumberRequested");
            map.put("EncryptedFormat", "MagneSafe");

            // getSource throws for any reader type other than 0 or 1. The catch then reports the
            // failure and nothing is sent.
            map.put("AccountSource", getSource(trans.readerType));
            map.put("EncryptedBlock", trans.encryptedBlock);
            map.put("EncryptedKey", trans.encryptedKey);

            String myJson = new JSONObject(map).toString();

            // Trailing slashes are removed before the path is joined. For example, base "base//"
            // with transType "Credit" and amount 12.50 gives "base/Credit/Sale", and with amount
            // -12.50 it gives "base/Credit/Return".
            String targetURL = PosConfig.CREDITCARD_IPADDRESS.replaceAll("/+$", "") + "/" + trans.transType + "/" + getTransCode(trans.amount);
            // The header value is "Basic " and base64 of "merchantId:password". NO_WRAP keeps line
            // breaks out of the header. A trailing "/" of the address is dropped.
            String auth64 = "Basic " + Base64.encodeToString((PosConfig.CREDITCARD_MERCHANTID + ":" + PosConfig.CREDITCARD_PASSWORD).getBytes(), Base64.NO_WRAP);
            // sendJson returns at once, and the outcome comes later through the listener.
            sendJson(targetURL, auth64, myJson);

        } catch (Exception ex) {
            // Failures while building the request are reported synchronously on the caller's
            // thread.
            onAuthorizationArrive(false, "Error Creating Mercury Credit Card Transaction. processTransaction Ex: " + ex.getMessage());
        }

    }

    @Override
    public void processTransactionManual(CCTransaction trans) {
        // Builds the same request as processTransaction, except for the memo text and the
        // OperatorID field, which is left out.
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("InvoiceNo", trans.invoiceNro);
            map.put("RefNo", trans.refNro);
            map.put("Memo", "Playcard");
            map.put("Purchase", PosConfig.MONEY_FORMAT.format(trans.amount));
            map.put("LaneID", trans.laneID);

            map.put("Frequency", "OneTime");
            map.put("RecordNo", "RecordNumberRequested");
            map.put("EncryptedFormat", "MagneSafe");

            map.put("AccountSource", getSource(trans.readerType));
            map.put("EncryptedBlock", trans.encryptedBlock);
            map.put("EncryptedKey", trans.encryptedKey);

            String myJson = new JSONObject(map).toString();

            String targetURL = PosConfig.CREDITCARD_IPADDRESS.replaceAll("/+$", "") + "/" + trans.transType + "/" + getTransCode(trans.amount);
            String auth64 = "Basic " + Base64.encodeToString((PosConfig.CREDITCARD_MERCHANTID + ":" + PosConfig.CREDITCARD_PASSWORD).getBytes(), Base64.NO_WRAP);
            sendJson(targetURL, auth64, myJson);
        } catch (Exception ex) {
            onAuthorizationArrive(false, "Error Creating Mercury Credit Card Transaction. processTransaction Ex: " + ex.getMessage());
        }

    }

    @Override
    public void closeAuthorizer() {
        // Only the reader is released here. A request already in flight still reports its result.
        disconnectReader();
    }

    @Override
    public boolean isAuthorizerReady() {
        return authoizerReady;
    }

    @Override
    public void creditVoidSaleByRecordNro() throws Exception {

    }

    @Override
    public void VoiceAuth(String authCode) throws Exception {

    }

    @Override
    public void debitSale() throws Exception {

    }

    @Override
    public void debitReturn() throws Exception {

    }

    @Override
    public void adminBatchClose() throws Exception {

    }

    @Override
    public void adminBatchSummary() throws Exception {

    }

    @Override
    public void voidSaleByRecordNo() {
        // All fields come from the constructor's transInfo rather than a parameter, so its
        // authCode and recordNo must be filled in before this call.
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("InvoiceNo", transInfo.invoiceNro);
            map.put("RefNo", transInfo.refNro);
            map.put("Memo", "Playcard");
            map.put("Purchase", PosConfig.MONEY_FORMAT.format(transInfo.amount));
            map.put("AuthCode", transInfo.authCode);
            map.put("Frequency", "OneTime");
            map.put("LaneID", transInfo.laneID);
            map.put("RecordNo", transInfo.recordNo);
            map.put("TranCode", "VoidSaleByRecordNo");
            map.put("TranType", "Credit");

            String myJson = new JSONObject(map).toString();

            // The path is fixed and has no transType segment. For example, "base/" gives
            // "base/VoidSaleByRecordNo". The transaction type travels in the body instead.
            String targetURL = PosConfig.CREDITCARD_IPADDRESS.replaceAll("/+$", "") + "/VoidSaleByRecordNo";
            String auth64 = "Basic " + Base64.encodeToString((PosConfig.CREDITCARD_MERCHANTID + ":" + PosConfig.CREDITCARD_PASSWORD).getBytes(), Base64.NO_WRAP);
            sendJson(targetURL, auth64, myJson);

        } catch (Exception ex) {
            onAuthorizationArrive(false, "Error Creating Mercury Credit Card Transaction. processTransaction Ex: " + ex.getMessage());
        }
    }

    public void sendJson(final String targetURL, final String auth64, final String jsonParam) {

        try {
            // An AsyncTask instance can be executed only once, so each request gets a new one.
            PaymentAsyncTask pm = new PaymentAsyncTask();
            // Relays the task's result to onAuthorizationArrive, which forwards it to mListener.
            pm.setAuthorizationListener(new DcsAuthorizationListener() {
                @Override
                public void onResponseArrive(Boolean isAuthorized, String responce) {
                    onAuthorizationArrive(isAuthorized, responce);
                }
            });

            // The argument order (URL, auth header, body) must match pUrl[0], pUrl[1] and pUrl[2]
            // in doInBackground.
            pm.execute(targetURL, auth64, jsonParam);

        } catch (Exception ex) {
            onAuthorizationArrive(false, "Error Sending Json Request, Ex: " + ex.getMessage());
        }
    }
    //AsyncTask<Params, Progress, Result>
    private class PaymentAsyncTask extends AsyncTask<String, Void, String> {

        private DcsAuthorizationListener mListener;
        /**
         * Starts as true and is cleared only after a 200 response has been read. onPostExecute
         * reads it once doInBackground has finished.
         */
        private boolean errorFound = true;

        public void setAuthorizationListener(DcsAuthorizationListener eventListener) {
            this.mListener = eventListener;
        }

        //trigger event
        public void onResponseArrive(Boolean isAuthorized, String responce) {
            if (this.mListener != null) {
                this.mListener.onResponseArrive(isAuthorized, responce);
            }
        }

        @Override
        protected String doInBackground(String... pUrl) {
            int responseCode = 0;
            String httpResponse = "", inputLine = "";
            HttpsURLConnection urlConnection = null;
            try {
                URL targetUrl = new URL(pUrl[0]);
                urlConnection = (HttpsURLConnection) targetUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", pUrl[1]);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The length comes from the body's bytes in the default charset. The writer below
                // uses the same charset, so the header matches the bytes sent.
                urlConnection.setRequestProperty("Content-Length", Integer.toString((pUrl[2]).getBytes().length));
                // A connect timeout after 10 seconds or a read timeout after 30 seconds throws,
                // and the catch turns it into an error result.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(pUrl[2]);

                // Closing the writer sends the whole body before getResponseCode waits for the
                // reply.
                wr.close();

                responseCode = urlConnection.getResponseCode();
                // Only 200 counts as success. Any other code, for example 500, becomes text such
                // as "Error: 500 Internal Server Error" with errorFound set.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((inputLine = rd.readLine()) != null) {
                        // Lines are joined without line breaks, which JSON parsing does not need.
                        httpResponse += inputLine;
                    }
                    rd.close();
                    errorFound = false;
                } else {
                    httpResponse = "Error: " + responseCode + " " + urlConnection.getResponseMessage();
                    errorFound = true;
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                errorFound = true;
                httpResponse = "Exception: " + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Returns either the response body or error text. onPostExecute uses errorFound to
            // tell them apart.
            return httpResponse;
        }

        @Override
        protected void onPostExecute(String result) {

            if (errorFound) {
                this.onResponseArrive(false, result);
            } else {
                try {
                    JSONObject rs = new JSONObject(result);
                    // Approval requires a CmdStatus value of exactly "Approved". A body such as
                    // {"CmdStatus":"Declined"} reports false with the raw text, and a body that is
                    // not JSON goes to the catch and also reports false.
                    if (rs.has("CmdStatus") && rs.getString("CmdStatus").equals("Approved")) {
                        this.onResponseArrive(true, result);
                    } else {
                        this.onResponseArrive(false, result);
                    }

                } catch (Exception ex) {
                    this.onResponseArrive(false, result);
                }
            }
        }
    }

    /**
     * The null check makes repeated calls do nothing, including calls made before initReader.
     */
    private void disconnectReader() {
        if (usbReader != null) {
            usbReader.closeDevice();
            usbReader = null;
        }
    }

    /**
     * Maps reader type 0 to "Swiped" and 1 to "Keyed". Any other value throws, which stops the
     * request in the calling method.
     */
    private String getSource(int readerTypeID) throws Exception {
        String res = "";
        switch (readerTypeID) {
            case 0:  //swiped reader
                res = "Swiped";
                break;
            case 1: //manual
                res = "Keyed";
                break;
            default:
                throw new Exception("Invalid or Unknow Source ID");
        }
        return res;
    }

    /**
     * Positive amounts map to "Sale". Zero and negative amounts map to "Return", so for example
     * 0.00 is sent as a return.
     */
    private String getTransCode(double amount) {
        String res = "";
        if (amount > 0) {
            res = "Sale";
        } else {
            res = "Return";
        }
        return res;
    }
}
