/*
 * Voids a batch of credit card payments, one at a time, inside a dialog and reports which voids
 * were accepted. The payment list arrives through the fragment arguments, and onCreateView keeps
 * only the credit card entries and starts the first void. Each authorizer response is handled in
 * the callback set up by sendVoid, which records the result and calls voidNext. voidNext closes
 * the current authorizer, advances count and starts the next payment until the list is exhausted.
 * The shared count field ties the callback to the payment in flight. The Close button hands
 * listPaymentsVoided to the rollback listener.
 */
package dcs.mPOS.Payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.creditCard.IAuthorizer;
import dcs.mPOS.creditCard.Mercury_cc;
import dcs.mPOS.creditCard.NetePay_cc;
import dcs.mPOS.creditCard.TranCloud_cc;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.eventListeners.PaymentsRollBackListener;
import dcs.mPOS.usbReader.DynamagUSB;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

import static dcs.mPOS.class_folder.PosConfig.CREDITCARD_AUTHORIZER;
import static dcs.mPOS.class_folder.PosConfig.CREDITCARD_TERMINALID;
import static dcs.mPOS.class_folder.PosConfig.CURRENCY_SYMBOL;
import static dcs.mPOS.class_folder.PosConfig.LOG_LEVEL;
import static dcs.mPOS.class_folder.PosConfig.MONEY_FORMAT;
import static dcs.mPOS.class_folder.PosConfig.USB_READER_NAME;

public class RollBack_cc_payments extends DialogFragment 
{
    /**
     * Holds only the entries kept by the paymentId filter in onCreateView; count indexes into it
     * for the payment currently being voided.
     */
    private ArrayList<PaymentDetail> listPaymentsDetails;
    /**
     * Collects only voids whose accepted response parsed fully; this list is what the Close button
     * reports to the rollback listener.
     */
    private ArrayList<PaymentDetail> listPaymentsVoided;

    /**
     * Index of the payment whose void is in flight: set to 0 before the first void and incremented
     * only by voidNext. The response callback reads listPaymentsDetails.get(count), so it must not
     * move before that response is handled.
     */
    private int count;
    private TextView txtMsg;
    private TextView txtVoidResult;
    private TextView txtStatus;
    private BootstrapButton btnClose;

    private MLog mLog;
    /**
     * A fresh authorizer is built for each payment in startAuthorizer. closeAuthorizer closes it
     * and sets it back to null.
     */
    private IAuthorizer authorizer;
    private DynamagUSB usbReader;
    private PaymentsRollBackListener submitListener;
    private OnCustomCancelListener cancelListener;

    /**
     * The list travels as a Serializable under the key "listPaymentsDetails", which onCreateView
     * reads back; a fragment built with the plain constructor has no arguments to read.
     */
    public static RollBack_cc_payments newInstance(ArrayList<PaymentDetail> pm)
    {
        RollBack_cc_payments frag = new RollBack_cc_payments();
        Bundle args = new Bundle();        
        args.putSerializable("listPaymentsDetails", pm);
        frag.setArguments(args);
        return frag;
    }

    /**
     * With no listener set, the voided list built by the dialog is simply dropped when Close is
     * pressed.
     */
    public void setRollBackListener(PaymentsRollBackListener eventListener)
    {
        submitListener = eventListener;
    }

    public void onCustomCancelListener(OnCustomCancelListener eventListener){
        cancelListener = eventListener;
    }

    public void cancelListener()
    {
        if(cancelListener != null)
            cancelListener.onCancel();
    }

    public void onPaymentSubmit(ArrayList<PaymentDetail> pmList)
    {
        if(submitListener != null)
            submitListener.onTransacctionFinished(pmList);
    }

    /**
     * Both early returns leave listPaymentsDetails empty, which makes onResume close the dialog at
     * once. For example, an input of three payments with ids 1, 2 and 2 keeps two, starts voiding
     * the first, and retitles the dialog "Voiding 2 Credit Card Transactions."
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_cc_void, container, false);
        mLog = new MLog(getActivity().getApplicationContext(), LOG_LEVEL, this.getClass().getSimpleName());
        getDialog().setTitle("Voiding Credit Card Transactions.");

        //Obteniendo lista de pagos a anterior.
        ArrayList<PaymentDetail> tmpList = (ArrayList)getArguments().getSerializable("listPaymentsDetails");
        // The lists are rebuilt on every view creation, so a recreated view starts again from an
        // empty voided list.
        listPaymentsDetails = new ArrayList<PaymentDetail>();
        listPaymentsVoided = new ArrayList<PaymentDetail>();

        //obteniendo los controles de la UI.
        txtMsg = (TextView)v.findViewById(R.id.txtStatusMsg);
        txtVoidResult = (TextView)v.findViewById(R.id.txtVoidResult);
        txtStatus = (TextView)v.findViewById(R.id.txtStatus);
        btnClose = (BootstrapButton)v.findViewById(R.id.btnCloseVoidScreen);

        //Clickear boton de cerrar.
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //retornando a la clase padre la lista de Pagos anulados.
                onPaymentSubmit(listPaymentsVoided);
                // The listener is notified before dismiss, so it receives the voided list even if
                // the dialog is torn down right after.
                dismiss();
            }
        });

        //valida si no hay pagos a anular.
        if(tmpList == null || tmpList.size() == 0)
        {
            mLog.d("No Payments To Void");
            txtVoidResult.setText("No Payments To Void");
            // Close is enabled here because no void will run to enable it later.
            btnClose.setEnabled(true);
            return v;
        }
        //Obteniendo los pagos con tarjeta de credito.
        else{
            for (PaymentDetail pm: tmpList) {
                // Only entries whose paymentId equals 2 are kept; the null check keeps intValue
                // from throwing on payments without an id.
                if(pm.paymentId != null && pm.paymentId.intValue() == 2)
                    listPaymentsDetails.add(pm);
            }

            //no hay pagos con credit card.
            if(listPaymentsDetails == null || listPaymentsDetails.size() == 0){
                txtVoidResult.setText("No Credit Card Payments to Void");
                mLog.d("No Credit Card Payments to Void");
                btnClose.setEnabled(true);
                return v;
            }
        }

        mLog.d(listPaymentsDetails.size() + " Credit Cards to Void");
        count = 0;
        //DataCap - mostrar el progreso de la anulacion.
        if(CREDITCARD_AUTHORIZER.toLowerCase().equals("datacap")) {
            // Only DataCap gets this first progress line; for other authorizers the message first
            // appears when voidNext moves to the second card.
            txtMsg.setText("Voiding Card #" + (count + 1) + " of " + listPaymentsDetails.size() + " - Please Wait...");
        }

        //iniciar void del primer pago. Los siguientes los realiza el metodo voidNext().
        startAuthorizer(listPaymentsDetails.get(count));

        // Set after the first void has been sent, replacing the generic title from the start of
        // the method.
        getDialog().setTitle("Voiding " + listPaymentsDetails.size() + " Credit Card Transactions.");

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With nothing to void, performClick runs the Close handler, so the rollback listener gets an
     * empty voided list and the dialog is dismissed.
     */
    @Override
    public void onResume() {
        super.onResume();
        //cerrar la pantalla si no hay pagus con cc. para anular.
        if(listPaymentsDetails == null || listPaymentsDetails.size() == 0)
        {
            btnClose.performClick();
            mLog.d("Closing due NO Payments to Void.");
            closeAuthorizer();
            dismiss();
        }
    }

    @Override
    public void onStop() {
        // closeAuthorizer nulls what it closes, so the overlapping calls from onPause, onStop,
        // onDestroy and onCancel do nothing after the first.
        closeAuthorizer();
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        closeAuthorizer();
    }

    @Override
    public void onPause() {
        closeAuthorizer();
        super.onPause();
    }

    /**
     * A cancel (back key or tap outside) notifies only the cancel listener; the voided list
     * gathered so far is not sent to the rollback listener.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        closeAuthorizer();
        cancelListener();
        super.onCancel(dialog);
    }

    /**
     * The configured authorizer name, lowercased, picks the implementation, and the reader must
     * match it: mercury requires "dynamag" and datacap requires "syvivia". Trancloud has no reader
     * check and takes the PaymentDetail itself rather than a CCTransaction. An unknown authorizer
     * sends no void, so count never advances and Close stays as it was.
     */
    private void startAuthorizer(PaymentDetail pmDetails)
    {
        switch (CREDITCARD_AUTHORIZER.toLowerCase())
        {
            //Mercury
            //Requiere el reader Dynamag, si no, fallo el config.
            case "mercury":
                //cerrando el reader compartido.
                SingletonReader.close();
                //verificando config.
                if (!USB_READER_NAME.toLowerCase().equals("dynamag"))
                    initConfigFailed();
                else {
                    authorizer = new Mercury_cc(getActivity().getApplicationContext(), getTransInfo(pmDetails));
                    sendVoid(pmDetails);
                }
                break;

            case "datacap":
                //cerrando el reader compartido.
                SingletonReader.close();

                //DataCap con reader Syvivia.
                if (USB_READER_NAME.toLowerCase().equals("syvivia")) {
                    authorizer = new NetePay_cc(getActivity(), getTransInfo(pmDetails));
                    sendVoid(pmDetails);
                }
                //DataCap sin reader Syvivia, fallo el config.
                else
                    initConfigFailed();

                break;
            
            case "trancloud":
                //IAuthorizer object.
                authorizer = new TranCloud_cc(getActivity(), pmDetails);
                sendVoid(pmDetails);
                break;

            default:
                break;
        }
    }

    /**
     * Aborts the whole batch: no remaining payment is tried, and the rollback listener is not
     * called, only the cancel listener.
     */
    private void initConfigFailed()
    {
        Toast.makeText(getActivity().getApplicationContext(), "CC Init Failed, Wrong Reader For This Authorizer", Toast.LENGTH_LONG).show();
        mLog.e("Config Error: Starting CC. Authorizer: " + PosConfig.CREDITCARD_AUTHORIZER + " Reader: " + PosConfig.USB_READER_NAME);
        cancelListener();
        this.dismiss();
    }

    /**
     * Closes the authorizer first, then any USB reader, clearing each reference.
     */
    private void closeAuthorizer()
    {
        if(authorizer != null){
            authorizer.closeAuthorizer();
            authorizer = null;
        }

        if(usbReader != null){
            usbReader.closeDevice();
            usbReader = null;
            mLog.d("USB Reader Disconnected");
        }
    }

    /**
     * Rebuilds the original sale from the JSON saved in creditCardDebugInfo. A missing key or bad
     * JSON jumps to the catch, which logs and returns the transaction with only the fields set
     * before the failure. laneID comes from the terminal config, not from the JSON.
     */
    public CCTransaction getTransInfo(PaymentDetail pm)
    {
        CCTransaction ccTran = new CCTransaction();
        try 
        {
            JSONObject json = new JSONObject(pm.creditCardDebugInfo);
            ccTran.invoiceNro = json.getString("InvoiceNo");
            ccTran.refNro  =json.getString("RefNo");
            // Purchase is stored as a string, so "12.50" becomes the amount 12.5 through
            // Double.valueOf.
            ccTran.amount = Double.valueOf(json.getString("Purchase"));
            ccTran.authCode = json.getString("AuthCode");
            ccTran.laneID  = CREDITCARD_TERMINALID;
            ccTran.recordNo  = json.getString("RecordNo");
            // readerType is forced to 1 (no card read) whatever reader the sale used.
            ccTran.readerType = 1; //sobreescribo el tipo de swipado.

            mLog.d("Voiding Credit Card " + json.getString("AcctNo") + " $ " + json.getString("Purchase"));
        }
        catch (Exception ex)
        {
            mLog.e("EX Voiding Credit Card. Ex: " + ex.getMessage() + " Cc Info:" + pm.creditCardDebugInfo);
        }

        return ccTran;
    }
    
    public void sendVoid(final PaymentDetail pmDetails)
    {
        // Asterisks are stripped and four are put back, so "************1234" is shown as
        // "****1234".
        String cardNumber = "****" + pmDetails.creditCardNumber.replace("*", "");
        txtStatus.setText("Card: " + cardNumber + " (" + pmDetails.creditCardType + ") Amt: " + CURRENCY_SYMBOL + MONEY_FORMAT.format(pmDetails.amount));

        //anulando por RecordNo.
        authorizer.voidSaleByRecordNo();
        
        // Respuesta recibida del autorizador.
        authorizer.SetDcsAuthorizationListener(new DcsAuthorizationListener()
        {
            @Override
            public void onResponseArrive(Boolean isAuthorized, String response)
            {
                // Clears the progress text before the outcome message is written.
                txtMsg.setText("");

                //response desde el init.
                if(USB_READER_NAME.toLowerCase().equals("syvivia") && response.toString().equals("init")){
                    if(isAuthorized){
                        txtMsg.setText("Authorizer Ready");
                        mLog.i("DataCap Init OK");
                    }
                    else {
                        txtMsg.setText("Authorizer Initialization Failed.");
                        mLog.e("Authorizer Initialization Failed.");
                    }
                    return;
                }

                if(isAuthorized)
                {
                    txtMsg.setText("Transaction Accepted...");
                    mLog.i("Transaction Accepted...");

                    //Reporte de resultados.
                    //Si el response no trae AcctNo, se usa el nro del pago.
                    try
                    {
                        //parseando el response json.
                        JSONObject json = new JSONObject(response);

                        //obteniendo los datos principales.
                        String cardNo = listPaymentsDetails.get(count).creditCardNumber;
                        if(json.has("AcctNo"))
                            cardNo = json.getString("AcctNo");

                        //msg para el log.
                        String msg2Log = "Voided Transaction Details: ";
                        // getString throws if CmdStatus, CardType, TranCode or Purchase is
                        // missing. The catch then shows an error, the payment is not added to
                        // listPaymentsVoided, and finally still moves on.
                        msg2Log +=  " CmdStatus: " + json.getString("CmdStatus");
                        msg2Log +=  " - Card Nro: " + cardNo;
                        msg2Log +=  " - CardType: " + json.getString("CardType");
                        msg2Log +=  " - TranCode: " + json.getString("TranCode");
                        msg2Log +=  " - Purchase: " + json.getString("Purchase");

                        if(json.has("InvoiceNo"))
                            msg2Log += " - InvoiceNo: " + json.getString("InvoiceNo");

                        //logeando el resultado del void.
                        mLog.d(msg2Log);

                        //moeda.
                        String amt = MONEY_FORMAT.format(Double.valueOf(json.getString("Purchase")));

                        //mostrando en pantall el resultado.
                        showVoidResult(cardNo, amt, "Acepted");

                        //agregando el pago anulado a la lista.
                        listPaymentsVoided.add(listPaymentsDetails.get(count));
                    }
                    catch (Exception e){
                        //mostrando en pantall el resultado.
                        showVoidResult("N/A", "N/A", "Acepted - Unexpected Error");
                        txtMsg.setText("Transaction Accepted. Unexpected Error on Processor Response, Check Logs.");

                        mLog.e("Transaction Accepted #" + listPaymentsDetails.get(count).creditCardNumber + "- $" + listPaymentsDetails.get(count).amount
                                + ", but Error show up Parsing Json Response. Ex: " + e.getMessage());
                    }
                    finally {
                        // Runs on success and on parse failure alike, so one bad response cannot
                        // stall the batch.
                        voidNext();
                    }
                }
                //transaccion rechazada.
                else
                {
                    // Declined voids never enter listPaymentsVoided.
                    mLog.e("Transaction Declined. Response: " + response);
                    try
                    {
                        String textResponse = "";

                        // For JSON Object
                        if (new JSONTokener(response).nextValue() instanceof JSONObject) {
                            JSONObject json = new JSONObject(response);
                            if(json.has("TextResponse"))
                                textResponse = json.getString("TextResponse");
                        }
                        else{
                            textResponse = response;
                        }

                        // An exact "Declined" shows just "Declined "; any other text is appended
                        // after "Declined - ".
                        if(textResponse.equals("Declined"))
                            showVoidResult(listPaymentsDetails.get(count).creditCardNumber, listPaymentsDetails.get(count).amount.toString(), "Declined ");
                        else
                            showVoidResult(listPaymentsDetails.get(count).creditCardNumber, listPaymentsDetails.get(count).amount.toString(), "Declined - " + textResponse);

                        txtMsg.setText("Transaction Declined " + textResponse);
                    }
                    catch (Exception e){
                        showVoidResult("N/A", "N/A", "Declined - Unexpected Error");
                        mLog.e("Transaction Declined. Card #" + listPaymentsDetails.get(count).creditCardNumber +  " - $" + listPaymentsDetails.get(count).amount.toString() + " Declined");
                        mLog.e("Transaction Declined. Error Getting TextResponse. Ex: " + response);
                    }
                    finally {
                        //continuando con el siguiente pago a anular.
                        voidNext();
                    }
                }
            }
        });
    }
    
    /**
     * Appends one line per call, so the results build up in order. For example, ("**5678",
     * "20.00", "Acepted") adds "Card# ****5678 - Amt:20.00 - Acepted".
     */
    public void showVoidResult(String cardNro, String amount, String result)
    {
        String s = "****" + cardNro.replace("*", "");
        txtVoidResult.setText(txtVoidResult.getText() + "Card# " + s + " - Amt:" + amount + " - " + result  + "\n");
    }

    /**
     * The old authorizer is closed before count moves, because startAuthorizer replaces the field
     * with a new one. With two payments, the first response makes count 1 and starts card 2; the
     * second makes count 2, which ends the batch and enables Close.
     */
    public void voidNext()
    {
        //cerrando el reader.
        closeAuthorizer();

        //anulando proximo pago
        count++;
        if (count < listPaymentsDetails.size()) {
            txtMsg.setText("Voiding Card #" + (count + 1) + " of " + listPaymentsDetails.size() + " - Please Wait...");

            //se reabre el reader.
            startAuthorizer(listPaymentsDetails.get(count));

            mLog.i("Voiding Credit Card Transactions. #" + (count + 1));
        } else {
            txtMsg.setText("All Credit Card Transactions Processed.");
            mLog.i("All Credit Card Transactions Processed.");
            btnClose.setEnabled(true);
        }
    }
}
