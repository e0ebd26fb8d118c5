/*
 * Collects billing address, zip code and CVV in a dialog, packs them with the amount, invoice and
 * cashier into a CCTransaction, and sends it for manual authorization. The commit button runs
 * getTransInfo, which validates the fields first. Only a transaction with a type set goes on to
 * startAuthorizer, which picks an IAuthorizer from the configured reader and authorizer names and
 * hands off to sendManualTransaction. The authorizer's response callback turns an approval into a
 * PaymentDetail for the submit listener and closes the dialog, while a decline leaves it open with
 * the reason. Pause, stop, destroy and cancel all release the authorizer through closeAuthorizer,
 * and cancelling also notifies the cancel listener.
 */
package dcs.mPOS.Payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.creditCard.IAuthorizer;
import dcs.mPOS.creditCard.Mercury_cc;
import dcs.mPOS.creditCard.NetePay_cc;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.usbReader.DynamagUSB;
import dcs.mPOS.utils.MLog;

import org.json.JSONObject;

public class Manual_cc_payment extends DialogFragment {
    private Double amtToPay;
    private String invoiceNro;

    private DcsPosSubmitListener submitListener;
    private OnCustomCancelListener cancelListener;

    private EditText ccAddress, ccAZipCode, ccCVV;
    private Button btnClose, btnCommit;

    private TextView ccStatus;

    private DynamagUSB usbReader;
    private IAuthorizer authorizer;

    private PaymentDetail pmDetail;
    private Paymode pm;
    private MLog mLog;

    /**
     * Arguments are read back in onCreateView. The total is stored as the String passed in, so
     * getString can read it there before parsing. Paymode goes in through putSerializable and is
     * cast back on read.
     */
    public static Manual_cc_payment newInstance(String amtToPay, Paymode pm, String invoiceNro) {
        Manual_cc_payment frag = new Manual_cc_payment();
        Bundle args = new Bundle();
        args.putSerializable("total", amtToPay);
        args.putString("invoiceNro", invoiceNro);
        args.putSerializable("paymode", pm);
        frag.setArguments(args);
        return frag;
    }

    public void setDcsPosSubmitListener(DcsPosSubmitListener eventListener){
        submitListener = eventListener;
    }
    public void onCustomCancelListener(OnCustomCancelListener eventListener){
        cancelListener = eventListener;
    }

    /**
     * Called on user cancel and from initConfigFailed. It does nothing when no listener was
     * registered.
     */
    public void cancelListener() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }
    /**
     * Forwards an approved payment. With no listener registered, the result goes nowhere.
     */
    public void onPaymentSubmit(PaymentDetail pmDetail) {
        if (submitListener != null) {
            submitListener.onPaymentSubmit(pmDetail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment_manual_cc, container, false);
        mLog = new MLog(getActivity().getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

        getDialog().setTitle("Manual Credit Card");
        // Throws NumberFormatException if the total argument is not a plain number. For example,
        // "12.50" parses to 12.5, but "$12.50" fails.
        amtToPay = Double.parseDouble(getArguments().getString("total"));
        pm = (Paymode) getArguments().getSerializable("paymode");
        invoiceNro = getArguments().getString("invoiceNro");

        ccStatus = (TextView) rootView.findViewById(R.id.lbl_manual_cc_msg);

        btnClose = (Button) rootView.findViewById(R.id.btnCancel);
        btnCommit = (Button) rootView.findViewById(R.id.btnCommit);

        ccAddress = (EditText) rootView.findViewById(R.id.txt_cc_Address);
        ccAZipCode = (EditText) rootView.findViewById(R.id.txt_cc_ZipCode);
        ccCVV = (EditText) rootView.findViewById(R.id.txt_cc_CVV);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Manual_cc_payment.this.dismiss();
            }
        });

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CCTransaction ccTran = getTransInfo();
                if (ccTran.transType == null) return; // a field failed its check: its toast shows, nothing is sent
                startAuthorizer(ccTran);
                // This toast follows startAuthorizer whatever it chose, including the
                // configuration-failure path that has already begun dismissing the dialog.
                Toast.makeText(getActivity().getApplicationContext(), "SUBMIT", Toast.LENGTH_LONG).show();
            }
        });

        mLog.d("Manual Credit Card Payment, Amount: " + amtToPay);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // closeAuthorizer runs on pause, stop, destroy and cancel. Since it nulls what it closes,
        // only the first of these calls in a sequence does any work.
        closeAuthorizer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAuthorizer();
    }

    @Override
    public void onPause() {
        closeAuthorizer();
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        closeAuthorizer();
        // The close button uses dismiss, which does not pass through onCancel. So only a dialog
        // cancel and initConfigFailed reach the cancel listener.
        cancelListener();
        super.onCancel(dialog);
    }

    //Credit Card Auth
    private void startAuthorizer(CCTransaction ccTran) {
        // The authorizer is chosen by the reader and authorizer pair. Dynamag with mercury gives
        // Mercury_cc, and syvivia with datacap gives NetePay_cc. A known reader with any other
        // authorizer goes to initConfigFailed. A reader name matching neither case creates nothing
        // and shows no message.
        switch (PosConfig.USB_READER_NAME.toLowerCase()) {
            case "dynamag":
                switch (PosConfig.CREDITCARD_AUTHORIZER.toLowerCase()) {
                    case "mercury":
                        authorizer = new Mercury_cc(this.getActivity().getApplicationContext(), ccTran);
                        sendManualTransaction(ccTran);
                        break;
                    default:
                        initConfigFailed();
                }
                break;
            case "syvivia":
                switch (PosConfig.CREDITCARD_AUTHORIZER.toLowerCase()) {
                    case "datacap":
                        // NetePay_cc receives the activity itself, whereas Mercury_cc above
                        // receives the application context.
                        authorizer = new NetePay_cc(this.getActivity(), ccTran);
                        sendManualTransaction(ccTran);
                        break;
                    default:
                        initConfigFailed();
                }
                break;
        }

    }

    /**
     * Reports the mismatch, notifies the cancel listener and closes the dialog, so the caller sees
     * the same outcome as a user cancel.
     */
    private void initConfigFailed() {
        Toast.makeText(getActivity().getApplicationContext(), "CC Init Failed, Wrong Reader For This Authorizer", Toast.LENGTH_LONG).show();
        mLog.e("Config Error: Starting CC. Authorizer: " + PosConfig.CREDITCARD_AUTHORIZER + " Reader: " + PosConfig.USB_READER_NAME);
        cancelListener();
        this.dismiss();
    }

    /**
     * Releases the two resources independently, since either may be null. Each is nulled after
     * closing so that later calls skip it.
     */
    private void closeAuthorizer() {
        if (this.authorizer != null) {
            this.authorizer.closeAuthorizer();
            this.authorizer = null;
        }
        if (this.usbReader != null) {
            this.usbReader.closeDevice();
            this.usbReader = null;
            mLog.d("USB Reader Disconnected");
        }
    }

    /**
     * Checks the fields in the order address, zip, CVV and stops at the first empty one, so only
     * one toast shows per attempt. Only emptiness is tested, so a single space passes.
     */
    public boolean validateData(){
        if(ccAddress.getText().toString().isEmpty()){
            Toast.makeText(getActivity().getApplicationContext(), "Manual Credit Card, Data Validation Failed. Empty Address",Toast.LENGTH_LONG).show();
            mLog.e("Manual Credit Card, Data Validation Failed. Empty Address");
            return false;
        }else if(ccAZipCode.getText().toString().isEmpty()){
            Toast.makeText(getActivity().getApplicationContext(), "Manual Credit Card, Data Validation Failed. Empty ZipCode",Toast.LENGTH_LONG).show();
            mLog.e("Manual Credit Card, Data Validation Failed. Empty ZipCode");
            return false;
        }else if(ccCVV.getText().toString().isEmpty()){
            Toast.makeText(getActivity().getApplicationContext(), "Manual Credit Card, Data Validation Failed. Empty CVV",Toast.LENGTH_LONG).show();
            mLog.e("Manual Credit Card, Data Validation Failed. Empty CVV");
            return false;
        }else{
            return true;
        }
    }

    /**
     * On validation failure, or on any exception while filling, returns the fresh CCTransaction
     * created at the start. The commit handler treats that transaction's unset transType as a
     * signal to stop.
     */
    public CCTransaction getTransInfo()
    {
        CCTransaction ccTran = new CCTransaction();

        if(!validateData()){
            return ccTran;
        }

        try {
            // Filled separately so a failure part way returns an empty transaction
            CCTransaction transInfo = new CCTransaction();
            transInfo.transType = CCTransaction.transTypeNames.credit.getName();
            transInfo.readerType = 1;
            transInfo.amount = amtToPay;
            transInfo.invoiceNro = invoiceNro;
            // The reference number reuses the invoice number.
            transInfo.refNro = invoiceNro;
            // Throws if no cashier is set in PosConfig.glb_Cashier or its id is null. Control then
            // lands in the catch below, and the empty transaction is returned.
            transInfo.operatorID = PosConfig.glb_Cashier.id.toString();
            transInfo.laneID = PosConfig.CREDITCARD_TERMINALID;
            transInfo.address = ccAddress.getText().toString();
            transInfo.zip = ccAZipCode.getText().toString();
            transInfo.cvvData = ccCVV.getText().toString();

            mLog.d("Staring Manual Authorization. Invoice Nro: " + transInfo.invoiceNro + " Type: " + transInfo.transType + " Amount: " + transInfo.amount);
            return transInfo;
        } catch (Exception ex) {
            // The toast names zip code and CVV, but every exception raised in the block ends here,
            // including a missing cashier.
            Toast.makeText(getActivity().getApplicationContext(), "Manual Credit Card, Data Validation Failed. Check ZipCode and CVV", Toast.LENGTH_LONG).show();
            mLog.e("Manual Credit Card Authorization Failed. Ex: " + ex.getMessage() + " Invoice : " + invoiceNro + " Type: " + CCTransaction.transTypeNames.credit.getName() + " Amount: " + amtToPay);
        }

        return ccTran;
    }

    public void sendManualTransaction(CCTransaction ccTran){
        // Requires authorizer to have been set by startAuthorizer first; otherwise this throws
        // NullPointerException.
        authorizer.processTransactionManual(ccTran);
        authorizer.SetDcsAuthorizationListener(new DcsAuthorizationListener() {
            @Override
            public void onResponseArrive(Boolean isAuthorized, String response) {
                // The status is cleared first so that each response replaces the previous message
                // rather than adding to it.
                ccStatus.setText("");
                // The literal response "init" from a syvivia reader reports the authorizer's
                // start-up rather than a transaction. It only updates the status line and builds
                // no payment.
                if (PosConfig.USB_READER_NAME.toLowerCase().equals("syvivia") && response.toString().equals("init")) {
                    if (isAuthorized) {
                        ccStatus.setText("Authorizer Ready");
                        mLog.i("DataCap Init OK");
                    } else {
                        ccStatus.setText("Authorizer Initialization Failed.");
                        mLog.e("Authorizer Initialization Failed.");
                    }
                } else {
                    if(isAuthorized){
                        ccStatus.setText("Transaction Accepted...");
                        mLog.i("Transaction Accepted...");

                        try {
                            // The response must be JSON. CmdStatus, CardType, TranCode, Purchase
                            // and InvoiceNo are read with getters that throw if the key is absent,
                            // even in the log line below. AcctNo is optional and defaults to an
                            // empty card number.
                            JSONObject responseJSON = new JSONObject(response);

                            String cardNro = "";
                            if(responseJSON.has("AcctNo")){
                                cardNro = responseJSON.getString("AcctNo");
                            }

                            mLog.d("Voided Transaction Details: " + " CmdStatus: " + responseJSON.getString("CmdStatus") + " - Card Nro: " + cardNro + " - CardType: " + responseJSON.getString("CardType") + " - TranCode: " + responseJSON.getString("TranCode") + " - Purchase: " + responseJSON.getString("Purchase") + " - InvoiceNo: " + responseJSON.getString("InvoiceNo"));

                            pmDetail = new PaymentDetail();
                            pmDetail.paymentId = pm.id;
                            pmDetail.amount = responseJSON.getDouble("Purchase");
                            pmDetail.tendered = responseJSON.getDouble("Purchase");
                            pmDetail.playcardNumber = "";
                            pmDetail.creditCardNumber = cardNro;
                            pmDetail.creditCardType = responseJSON.getString("CardType");
                            // Reference precedence is AcqRefData, then RefNo, then a fixed
                            // placeholder text.
                            if(responseJSON.has("AcqRefData")){
                                pmDetail.creditCardAuthorizationReference = responseJSON.getString("AcqRefData");
                            }else if(responseJSON.has("RefNo")){
                                pmDetail.creditCardAuthorizationReference = responseJSON.getString("RefNo");
                            }else{
                                pmDetail.creditCardAuthorizationReference = "No Reference Found";
                            }
                            pmDetail.creditCardDebugInfo = response;

                            // A return is stored as a negative amount while tendered stays
                            // positive. For example, Purchase 12.50 with TranCode "Return" gives
                            // amount -12.5 and tendered 12.5. The match ignores case.
                            if(responseJSON.getString("TranCode") != null && responseJSON.getString("TranCode").toLowerCase().equals("return")){
                                pmDetail.amount = -1 * pmDetail.amount;
                            }

                            onPaymentSubmit(pmDetail);
                        }catch(Exception ex){
                            // Reached when an approved response cannot be read. onPaymentSubmit is
                            // not called, and the message points to the logged response.
                            ccStatus.setText("Transaction Accepted. Unexpected Error on Processor Response, Check Logs.");
                            Toast.makeText(getActivity().getApplicationContext(), "Transaction Accepted. Unexpected Error on Processor Response, Check Logs.", Toast.LENGTH_LONG).show();
                            mLog.e("Transaction Accepted. Unexpected Error on Processor Response, Check Logs. Ex: " + ex.getMessage() + " Response: " + response);
                        }finally {
                            // Runs after both success and parse failure, so an approved response
                            // always closes the dialog.
                            Manual_cc_payment.this.dismiss();
                        }
                    }else{
                        // A decline keeps the dialog open, so the fields can be edited and
                        // committed again. The reason shows only if the response is JSON
                        // containing TextResponse.
                        mLog.e("Transaction Declined. Response: " + response);
                        try{
                            JSONObject responseJSON = new JSONObject(response);
                            ccStatus.setText("Transaction Declined " + responseJSON.getString("TextResponse"));
                        }catch(Exception ex){
                            mLog.e("Transaction Declined. Error Getting TextResponse. Ex: " + response);
                        }
                    }

                }
            }
        });
    }


}
