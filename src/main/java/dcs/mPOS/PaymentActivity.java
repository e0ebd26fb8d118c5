/*
 * Runs the checkout screen of the point of sale. It reads the cart list and discount ids from the
 * launching intent, asks the server for the transaction totals, and builds one button per
 * configured paymode. It then collects payments through a dialog fragment for each paymode type
 * until the balance reaches zero, commits the order, prints a receipt and returns a result code to
 * the caller: 901 success, 902 back, 903 abort, 904 commit failure. The callbacks share amountDue,
 * amountToPay, paidAmount and listPaymentsDetails. Every accepted payment goes through addPayment
 * and every voided one through removePayments. unlockScreen(false) disables input while a dialog
 * or request is open, and the completion or cancel callbacks enable it again.
 */
package dcs.mPOS;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;

import dcs.mPOS.Payment.Payment_type1;
import dcs.mPOS.Payment.Payment_type2;
import dcs.mPOS.Payment.Payment_type3;
import dcs.mPOS.Payment.Payment_type4;
import dcs.mPOS.Payment.RollBack_cc_payments;
import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ShoppingCart;
import dcs.mPOS.class_folder.TransactionTotals;
import dcs.mPOS.eventListeners.CommitListener;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.eventListeners.PaymentsRollBackListener;
import dcs.mPOS.eventListeners.RequestQtyListener;
import dcs.mPOS.eventListeners.TransTotals_ResultListener;
import dcs.mPOS.fragments.RequestQty;
import dcs.mPOS.httpRequest.GetTransactionTotals;
import dcs.mPOS.httpRequest.SetCommit;
import dcs.mPOS.httpRequest.SetDcsPrinterManager;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.socketRequest.SecondScreen;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.utils.ConvertToJSon;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

public class PaymentActivity extends FragmentActivity {

    private LinearLayout paymodeList;
    /**
     * Cart list taken from the "cart" intent extra. The totals request, the commit JSON and the
     * receipt all read it.
     */
    private CartList carts;
    /**
     * Server totals for the order. It stays null until getTransactionInfo succeeds.
     * checkForCcAuthorized checks for null, but most other methods read it directly, so they must
     * only run after the totals have loaded.
     */
    private TransactionTotals totals;
    private BootstrapButton btnContinueShopping, btnVoidTrn, btnCancelTransacction;
    private ProgressDialog pDialog;
    private double amountToPay; // Amt to pay with the selected paymode type
    private double amountDue; // Total Amt Due
    /**
     * Payments accepted so far, in the order they were added. The commit request, the receipt, the
     * rollback dialogs and the result dialog all receive this same list.
     */
    private ArrayList<PaymentDetail> listPaymentsDetails;
    /**
     * paidAmount is the running sum of accepted payment amounts at money precision. addPayment
     * raises it and removePayments lowers it, and the receipt reports it as the tendered total.
     */
    private double paidAmount, lastTenderedAmount;
    /**
     * invoiceNo is the invoice id handed to the card dialog: the server invoice number followed by
     * the count of card payments already recorded. cardNro is the card number of the active cart,
     * used on the receipt and the second screen.
     */
    private String invoiceNo, cardNro;
    /**
     * Discount id string from the "discounts" intent extra. It is forwarded unchanged to the
     * totals and commit requests.
     */
    private String disccountsIdList = "";
    /**
     * Cart at the non-card index of the cart list. It stays null when that index is -1, and
     * printDcsPrinterManager then sends nothing.
     */
    private ShoppingCart cart;

    private TextView payments_txtAmtToPay, payments_txtTendered, payments_txtBalance;
    private TextView txtSubtotal, txtDiscounts, txtTax, txtTotal;
    private MLog mLog;
    /**
     * Paymode of the most recent button click. printReceipt copies it onto the receipt, so it
     * reflects only the last payment type chosen.
     */
    private Paymode selectedPaymode;

    //Custom Dialog Fragments.
    private Payment_type1 df1 = null; // Payment Type (Normal Cash)
    private Payment_type2 df2 = null; // Payment Type (Credit Card)
    private Payment_type3 df3 = null; // Payment Type (Partial Cash)
    private Payment_type4 df4 = null; // Payment Type (Store Credit)
    private RollBack_cc_payments ccRollBack = null; // Void CC Payment

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to come before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The language is applied before the layout is inflated, so the layout is inflated after
        // the language change.
        DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
        setContentView(R.layout.payment_main_layout);
        mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
        //Bind Control
        btnContinueShopping = (BootstrapButton) findViewById(R.id.btn_payment_Back);
        btnCancelTransacction = (BootstrapButton) findViewById(R.id.btn_payment_Cancel);
        btnVoidTrn = (BootstrapButton) findViewById(R.id.btn_payment_voidTrn);

        // Check Screen Orientation
        int appOrientation = DcsSacoaUtils.getScreenOrientation(PaymentActivity.this);
        // When the current orientation differs from the configured one, this pass only requests
        // the configured orientation and skips all view setup. Initialization happens only on a
        // pass where the orientation already matches.
        if (appOrientation != PosConfig.ORIENTATION) {
            // Set screen orientation to what is configured on PosConfig
            setRequestedOrientation(PosConfig.ORIENTATION);
        } else {
            //Screen Orientation OK
            // Disable Auto Rotation.
            DcsSacoaUtils.setAutoOrientationEnabled(getApplicationContext(), false);

            // If the intent extras cannot be read, the activity finishes. onBackPressed then
            // reaches voidTransactionandClose with totals still null, so checkForCcAuthorized
            // returns false and the fast path sets result 902 without showing a dialog.
            if (iniView()) {
                // Bound here, before the totals request, because setAmountToPay writes to this
                // view as soon as the totals arrive.
                payments_txtAmtToPay = (TextView) findViewById(R.id.payments_txtAmtToPay);
                // The progress dialog must exist before getTransactionInfo, because dialogStatus
                // does nothing while pDialog is null.
                setWaitDialog();
                getTransactionInfo(); //Send Info
                // Keep the screen on
                this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setCurrencySymbol(PosConfig.CURRENCY_SYMBOL);
                // Input stays disabled until the totals arrive. setAmountToPay, called from the
                // totals callback, enables it again.
                unlockScreen(false);
            } else {
                finish();
                this.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code printReceipt uses to start PrintActivity. The commit has
        // already succeeded by this point, so every print outcome still shows the success dialog;
        // a failed print only adds a toast.
        if (requestCode == 1001) {
            // Result from print
            switch (resultCode) {
                case 901: // Print OK
                    mLog.d("Receipt Printed Successfully");
                    unlockScreen(true);
                    showResult(true);
                    break;
                case 903:// Print Error
                    mLog.d("Receipt Print Aborted");
                    unlockScreen(true);
                    Toast.makeText(this, DcsSacoaUtils.getResourceString("ticketReceiptAborted", this),
                            Toast.LENGTH_LONG).show();
                    showResult(true);
                    break;
                default:
                    mLog.d("Unexpected Exit, Printer Failed " + resultCode);
                    unlockScreen(true);
                    Toast.makeText(this, "Unexpected Exit, Printer Failed " + resultCode,
                            Toast.LENGTH_LONG).show();
                    showResult(true);
            }
        }
        // The reader is resumed for any returned result, not only for the print request.
        SingletonReader.unPauseReader();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the back button on the screen: result 902, cancelable and no cart
        // clearing. It closes at once when no card payment needs voiding, and otherwise asks for
        // confirmation and runs the card rollback.
        mLog.i("Back Button Pressed, Confirm Continue Shopping, Payments Will be Voided");
        voidTransactionandClose(902, false, true, DcsSacoaUtils.getResourceString(
                "abortTransacction", getApplicationContext()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the progress dialog from outliving its window. Clearing the field
        // makes later dialogStatus calls do nothing.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    //Click listener for Paymode Buttons
    View.OnClickListener btnPaymodeClicked = new View.OnClickListener() {
        // Shared by every paymode button. The clicked button's tag carries the Paymode that
        // definePaymodeButtons stored there.
        public void onClick(View v) {
            double diff;

            // Both sides are rounded through MONEY_FORMAT before the comparison, so binary
            // fractions below a cent cannot block a payment equal to the balance.
            if (Double.valueOf(PosConfig.MONEY_FORMAT.format(amountToPay)) > Double.valueOf(PosConfig.MONEY_FORMAT.format(amountDue))) {
                Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString(
                        "payment_split_partial_higher", getApplicationContext()) + "  " + PosConfig.MONEY_FORMAT.format(amountDue),
                        Toast.LENGTH_LONG).show();
                return;
            }
            unlockScreen(false); //Lock
            // diff is what would be left after this payment: totalToPay minus (paidAmount plus
            // amountToPay), at money precision. For totalToPay 10.00, nothing paid and amountToPay
            // 9.97, diff is 0.03, so the payment becomes 10.00 and no leftover cents remain. A gap
            // of 0.04 or more, or exactly zero, leaves the amount unchanged.
            diff = DcsSacoaUtils.toMoneyPrecision(totals.totalToPay - (Double.valueOf(PosConfig.MONEY_FORMAT.format(paidAmount)) +
                    Double.valueOf(PosConfig.MONEY_FORMAT.format(amountToPay))));
            if ((diff > -0.04 && diff < 0.04) && diff != 0) { // Add EXTRA before Processing Payment
                // setAmountToPay also calls unlockScreen(true), which enables the buttons again
                // just before the paymode dialog opens.
                setAmountToPay(amountToPay + diff);
            }

            proceesPayment((Paymode) v.getTag());
            mLog.d("Payment Selected: " + ((Paymode) v.getTag()).name);
        }
    };

    /**
     * Returns false on any exception, for example when the extras Bundle or the "cart" extra is
     * missing. onCreate then closes the screen.
     */
    private Boolean iniView() {
        try {
            Bundle b = getIntent().getExtras();
            carts = (CartList) b.getSerializable("cart");
            disccountsIdList = b.getString("discounts");
            // The printer manager gets the cart without card; the receipt and the second screen
            // the card of the active card cart.
            if (carts.getNonCardCartIndex() != -1) {
                cart = carts.getCart(carts.getNonCardCartIndex());
            }
            if (carts.getActiveCartIndex() != -1) {
                cardNro = carts.getCart(carts.getActiveCartIndex()).getCardNumber();
            }
            // Nothing has been paid yet, and listPaymentsDetails starts empty, so the balance
            // arithmetic starts from zero.
            paidAmount = 0.00;

            mLog.d(carts.getTotalItems() + " Differents Items on Cart");
            mLog.d("Total to Pay Befor Tax and Disccounts: " + PosConfig.MONEY_FORMAT.format(carts.getTotal()));
            listPaymentsDetails = new ArrayList<>();
            return true;
        } catch (Exception ex) {
            mLog.e("Error Starting Payment View. Ex: " + ex.getMessage());
            Toast.makeText(this, DcsSacoaUtils.getResourceString(
                    "error_CheckLogs", this), Toast.LENGTH_LONG).show();
            return false;

        }
    }

    /**
     * Manda a llamar el metodo correspondiente para segun el Split seleccionado
     * Realiza el Split del Pago.
     *
     * @param v
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void splitCheck(View v) {
        // Create the button with the appropriate appearance and apply them
        Drawable drawable_pressed = ResourcesCompat.getDrawable(getApplicationContext().getResources(),
                                                    R.drawable.button_rounded_p, null);
        drawable_pressed = DrawableCompat.wrap(drawable_pressed);
        Drawable drawable_unpressed = ResourcesCompat.getDrawable(getApplicationContext().getResources(),
                                          R.drawable.button_rounded_n, null);
        drawable_unpressed = DrawableCompat.wrap(drawable_unpressed);
        findViewById(R.id.split_full).setBackground(drawable_unpressed);
        findViewById(R.id.split_amount).setBackground(drawable_unpressed);
        findViewById(R.id.split_percentage).setBackground(drawable_unpressed);
        findViewById(R.id.split_even).setBackground(drawable_unpressed);
        findViewById(v.getId()).setBackground(drawable_pressed);

        //Based on the ID call the proper Method
        switch (v.getId()) {
            case R.id.split_amount:
                changeAmtToPay(1);
                break;
            case R.id.split_even:
                changeAmtToPay(3);
                break;
            case R.id.split_full:
                setAmountToPay(amountDue);
                break;
            case R.id.split_percentage:
                changeAmtToPay(2);
                break;
            default:
                break;
        }
    }

    /**
     * Same path as the hardware back key: result 902, closing without a prompt when no card
     * payment is authorized.
     */
    public void btnPaymentGoBack(View v) {
        mLog.i("Confirm Continue Shopping, Payments Will be Voided");
        voidTransactionandClose(902, false, true, DcsSacoaUtils.getResourceString(
                "abortTransacction", getApplicationContext()));
    }

    /**
     * clearCart is true, so the confirmation dialog is always shown before the card rollback runs
     * and result 903 is returned.
     */
    public void btnPaymentAbort(View v) {
        mLog.i("Confirm Abort Transaction, Payments Will be Voided");
        voidTransactionandClose(903, true, true, DcsSacoaUtils.getResourceString(
                "abortTransacction", getApplicationContext()));
    }

    /**
     * Lets the user void card payments while staying on the screen.
     */
    public void btnrollbackCC(View v) {
        rollBackCCard();
    }

    private void getTransactionInfo() {
        // The progress dialog stays up until the listener below hides it on either the success or
        // the failure branch.
        dialogStatus(true);
        GetTransactionTotals getTotals = new GetTransactionTotals(carts, disccountsIdList);
        mLog.e("Card: " + cardNro);
        getTotals.setListener(new TransTotals_ResultListener() {
            @Override
            public void onRequestFinish(Boolean success, String response, TransactionTotals trnTotals) {
                if (success) {
                    try {

                        totals = trnTotals;
                        // The balance starts as the full total. addPayment and removePayments
                        // adjust it from here.
                        amountDue = totals.totalToPay;
                        // A "0000" invoice number is only logged, and the flow continues with it.
                        if (totals.invoiceNo.equals("0000")) {
                            mLog.e("getTransactionInfo: No invoiceNumber, defaulted to 0000");
                        }
                        // The order matters. setAmountToPay needs payments_txtAmtToPay, which
                        // onCreate binds, and also enables the buttons. showCartDetails binds the
                        // tendered and balance views that addPayment writes to.
                        setAmountToPay(amountDue);
                        definePaymodeButtons();
                        showCartDetails();
                        dialogStatus(false);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Error Loading Information",
                                Toast.LENGTH_LONG).show();
                        mLog.e("Error on Loading Data on Payment Screen. Response: " + ex.getMessage());
                        unlockScreen(true);
                        dialogStatus(false);
                    }
                } else { // Error On Request.
                    Toast.makeText(getApplicationContext(), "Error Getting Totals From Server",
                            Toast.LENGTH_LONG).show();
                    mLog.e("Error on GetTransactionInfo. Response: " + response);
                    dialogStatus(false);
                }
            }
        });

        getTotals.execute();
    }

    /*
        Create buttons for all the given paymodes and place them on the mainView.
        Credit Card buttons are disabled when that option is not enabled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void definePaymodeButtons() throws Exception {
        try {
            LinearLayout.LayoutParams lp;
            BootstrapButton b;
            mLog.d("Adding Payment Buttons");
            // Buttons are added to this layout in the order of PosConfig.glb_lstPaymodes.
            // unlockScreen later walks the same children.
            paymodeList = (LinearLayout) findViewById(R.id.payment_paymodeSelection);

            mLog.d("LinearLayout Found");
            mLog.d(PosConfig.glb_lstPaymodes.size() + " Paymodes Founded");
            int length = PosConfig.glb_lstPaymodes.size();
            // Converts dp to pixels. With a density of 2.0, the 80 by 90 dp size used below
            // becomes 160 by 180 pixels.
            final float scale = getResources().getDisplayMetrics().density;
            // Loop for all the paymodes
            for (int i = 0; i < length; i++) {
                b = new BootstrapButton(this);
                b.setGravity(Gravity.CENTER);
                b.setText(PosConfig.glb_lstPaymodes.get(i).name); //Set Button Name
                b.setTextSize(20);
                //Save Payment ID into the button Tag
                b.setTag(PosConfig.glb_lstPaymodes.get(i));
                b.setOnClickListener(btnPaymodeClicked);

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);

                lp.setMargins(2, 8, 2, 8);
                b.setLayoutParams(lp);
                // Set button appearance
                b.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                b.setRounded(true);
                // Add the button to the main layout
                paymodeList.addView(b);
                // Set button dimensions
                ViewGroup.LayoutParams params = b.getLayoutParams();
                // PosConfig.ORIENTATION is passed to setRequestedOrientation, so 1 is
                // SCREEN_ORIENTATION_PORTRAIT. Portrait keeps the fill-parent height and switches
                // to wrap-content width; any other orientation gets the fixed pixel size.
                if (PosConfig.ORIENTATION != 1) {
                    b.setHeight((int) (80 * scale));
                    b.setWidth((int) (90 * scale));

                } else {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    b.setLayoutParams(params);
                }
            /*
                - Disable Credit Card in case this option is not available.
             */
                if (PosConfig.glb_lstPaymodes.get(i).type == 2) {
                    if (!PosConfig.CREDITCARD_ENABLED) {
                        b.setEnabled(false);
                    }
                }
            }
            mLog.d(length + " Payment Buttons Added");
        } catch (Exception ex) {
            mLog.d("EX: " + ex.toString());
            ex.printStackTrace();
            // The exception is rethrown with the original message so the totals callback can log
            // it and enable the screen again.
            throw new Exception("Error Creating Payment Buttons. Ex: " + ex.getMessage());
        }

    }

    /**
     * Locate the controls to load all cart information and details.
     *
     * @throws Exception when the information cannot be loaded into the view.
     */
    public void showCartDetails() throws Exception {
        try {
            txtSubtotal = (TextView) findViewById(R.id.payments_txtSubtotal);
            txtDiscounts = (TextView) findViewById(R.id.payments_txtDiscounts);
            txtTax = (TextView) findViewById(R.id.payments_txtTax);
            txtTotal = (TextView) findViewById(R.id.payments_txtTotal);
            // These two views are bound only here. addPayment and removePayments write to them,
            // which is why the totals must load before any payment is added.
            payments_txtTendered = (TextView) findViewById(R.id.payments_txtTendered);
            payments_txtBalance = (TextView) findViewById(R.id.payments_txtBalance);

            //Set labels
            txtSubtotal.setText(PosConfig.MONEY_FORMAT.format(totals.subTotal1));
            txtDiscounts.setText(PosConfig.MONEY_FORMAT.format(totals.totalDiscount));
            txtTax.setText(PosConfig.MONEY_FORMAT.format(totals.totalTax));
            txtTotal.setText(PosConfig.MONEY_FORMAT.format(totals.totalToPay));
            // The balance label starts at the full total. addPayment and removePayments update it
            // afterwards.
            payments_txtBalance.setText(PosConfig.MONEY_FORMAT.format(totals.totalToPay));
        } catch (Exception ex) {
            throw new Exception("Error loading data to the View. Ex: " + ex.getMessage());
        }
    }

    /**
     * This method is called whenever a paymode is clicked. It will call the correspondent Dialog for
     * the selected Paymode.
     *
     * @param pm Paymode selected to be proceed
     */
    private void proceesPayment(final Paymode pm) {

        // This one transaction is handed to whichever dialog's show() runs below.
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        //Save Selected Paymode
        selectedPaymode = pm; //Save this for later use
        // Close all dialog Fragments before creating a new one;
        if (df1 != null) {
            if (df1.getDialog() != null) {
                if (df1.getDialog().isShowing()) {
                    df1.dismiss();
                    df1 = null;
                }
            }
        }
        if (df2 != null) {
            if (df2.getDialog() != null) {
                if (df2.getDialog().isShowing()) {
                    df2.dismiss();
                    df2 = null;
                }
            }
        }
        if (df3 != null) {
            if (df3.getDialog() != null) {
                if (df3.getDialog().isShowing()) {
                    df3.dismiss();
                    df3 = null;
                }
            }
        }
        if (df4 != null) {
            if (df4.getDialog() != null) {
                if (df4.getDialog().isShowing()) {
                    df4.dismiss();
                    df4 = null;
                }
            }
        }
        //Select paymode type based on its ID
        switch (pm.type) {
            case 1:
                //Normal payment in cash
                if (totals.totalToPay <= 0) { //Return Cash/Change
                    confirmPaymentZero(totals.totalToPay, pm);
                } else {
                    // The dialog receives the amount already formatted as text, so it works at the
                    // same money precision as this screen.
                    df1 = Payment_type1.newInstance(PosConfig.MONEY_FORMAT.format(amountToPay), pm);
                    df1.show(ft, "paymode");
                    df1.setDcsPosSubmitListener(new DcsPosSubmitListener() {
                        @Override
                        public void onPaymentSubmit(PaymentDetail pmDetail) {
                            // Save Some of the Paymode Information
                            pmDetail.paymodeName = pm.name;
                            pmDetail.paymodeTypeId = pm.type;
                            addPayment(pmDetail);
                            df1.dismiss();
                        }
                    });
                    // Cancelling the dialog only enables the input again, which the click handler
                    // had disabled. No payment is recorded.
                    df1.onCustomCancelListener(new OnCustomCancelListener() {
                        @Override
                        public void onCancel() {
                            unlockScreen(true);
                        }
                    });
                }
                break;
            case 2:
                //Credit Card
                invoiceNo = totals.invoiceNo + getAmountOfCcard();
                df2 = Payment_type2.newInstance(PosConfig.MONEY_FORMAT.format(amountToPay), pm, invoiceNo);

                df2.show(ft, "paymode");
                df2.setDcsPosSubmitListener(new DcsPosSubmitListener() {
                    @Override
                    public void onPaymentSubmit(PaymentDetail pmDetail) {
                        // Save Some of the Paymode Information
                        pmDetail.paymodeName = pm.name;
                        pmDetail.paymodeTypeId = pm.type;
                        addPayment(pmDetail);
                        df2.dismiss();
                    }
                });
                df2.onCustomCancelListener(new OnCustomCancelListener() {
                    @Override
                    public void onCancel() {
                        unlockScreen(true);
                    }
                });
                break;
            case 3:
                //Partial Payment in Cash
                df3 = Payment_type3.newInstance(PosConfig.MONEY_FORMAT.format(amountToPay), pm);
                df3.show(ft, "paymode");
                df3.setDcsPosSubmitListener(new DcsPosSubmitListener() {
                    @Override
                    public void onPaymentSubmit(PaymentDetail pmDetail) {
                        // Save Some of the Paymode Information
                        pmDetail.paymodeName = pm.name;
                        pmDetail.paymodeTypeId = pm.type;
                        addPayment(pmDetail);
                        df3.dismiss();
                    }
                });
                df3.onCustomCancelListener(new OnCustomCancelListener() {
                    @Override
                    public void onCancel() {
                        unlockScreen(true);
                    }
                });
                break;
            case 4:
                df4 = Payment_type4.newInstance(PosConfig.MONEY_FORMAT.format(amountToPay), pm);
                df4.show(ft, "paymode");
                df4.setDcsPosSubmitListener(new DcsPosSubmitListener() {
                    @Override
                    public void onPaymentSubmit(PaymentDetail pmDetail) {
                        // Save Some of the Paymode Information
                        pmDetail.paymodeName = pm.name;
                        pmDetail.paymodeTypeId = pm.type;
                        addPayment(pmDetail);
                        df4.dismiss();
                    }
                });
                df4.onCustomCancelListener(new OnCustomCancelListener() {
                    @Override
                    public void onCancel() {
                        unlockScreen(true);
                    }
                });
                break;
            // An unknown type opens no dialog, so the input has to be enabled again here.
            default:
                Toast.makeText(getApplicationContext(), "Invalid Payment Type ID", Toast.LENGTH_LONG).show();
                mLog.e("Invalid Payment Type ID: " + pm.type);
                unlockScreen(true);
        }
    }

    /**
     * OK records a payment of the given amount with two zero values for the other PaymentDetail
     * arguments. It goes through addPayment, which commits because the balance is already zero or
     * less. Cancel only enables the input again.
     */
    private void confirmPaymentZero(final Double amount, final Paymode pm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(DcsSacoaUtils.getResourceString("confirm_payment_zero", getApplicationContext()));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentDetail pmDetail = new PaymentDetail(pm.id, amount, 0.00, 0.00);
                        // Name and type are set here just as in the dialog submit listeners, so
                        // return payments show up correctly in showResult.
                        pmDetail.paymodeName = pm.name;
                        pmDetail.paymodeTypeId = pm.type;
                        addPayment(pmDetail);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(DcsSacoaUtils.getResourceString(
                "lblCancel", getApplicationContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlockScreen(true);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method will proceed to start the commit process by sending the commit to the server.
     */
    public void commit() {
        // Called by addPayment once the balance reaches zero. Everything from here on is handled
        // by sendCommit and its listener.
        try {
            sendCommit();

        } catch (Exception ex) {
            mLog.e("Error on Commit. Exception: " + ex.getMessage());
            unlockScreen(true);
        }
    }

    public void sendCommit() {
        try {
            // The progress dialog covers the whole commit. The listener hides it after every
            // result code.
            dialogStatus(true);
            // The commit carries the cart list as JSON together with the recorded payments, the
            // server invoice number and the discount ids.
            String order = ConvertToJSon.fromCommit(carts);
            SetCommit sendCommit = new SetCommit(order, listPaymentsDetails, totals.invoiceNo,
                    disccountsIdList);

            sendCommit.setCommitListener(new CommitListener() {
                @Override
                public void onResultArrived(int resultCode, String result) {
                    // Code 0 is the only success. Each other code logs, enables the screen and
                    // calls voidTransactionandClose with result 904 and canBeCanceled false, which
                    // always shows the confirmation dialog before the card rollback.
                    switch (resultCode) {
                        case -1: //Unexpected Error
                            mLog.e("Unexpected Error on Commit. Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_CheckLogs", getApplicationContext()));
                            break;
                        //Commit Success
                        case 0:
                            // Receipt printing and the printer manager share this try, so an
                            // exception in printModeSelect skips printDcsPrinterManager. The
                            // second screen has its own try and still runs.
                            try {
                                mLog.i("Commit Completed Succesfully");
                                printModeSelect();
                                printDcsPrinterManager();
                            } catch (Exception ex) {
                                mLog.e("Ex Printing Reciept: " + ex.getMessage());
                            }
                            try {
                                // The balance is pushed to the second screen only when the feature
                                // is on and the active cart has a card number.
                                if (PosConfig.SECONDSCREEN_ENABLED && cardNro != null && !cardNro.isEmpty()) {
                                    SecondScreen screen = new SecondScreen(PosConfig.SECONDSCREEN_IP,
                                            PosConfig.SECONDSCREEN_PORT, getApplicationContext());
                                    screen.showBalance(cardNro);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "Error Connecting to Second Screen.", Toast.LENGTH_LONG).show();
                                mLog.e("Error Connecting to Second Screen: " + ex.getMessage() +
                                        "IP" + PosConfig.SECONDSCREEN_IP + " Port: " + PosConfig.SECONDSCREEN_PORT);
                            }

                            break;
                        case 1: //Treasury Session Not open
                            mLog.e("Commit Failed, No Active Treasury Session. Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_login_No_OpenTreasurySession", getApplicationContext()));
                            break;
                        case 2://Card Not Sold
                            mLog.e("Commit Failed, Card Not Sold. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_card_not_sold", getApplicationContext()));
                            break;
                        case 3: //Insufficient Credits
                            mLog.e("Commit Failed, Insufficient Credits. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_insuf_credits", getApplicationContext()));
                            break;
                        case 4: //Do not Sell Card
                            mLog.e("Commit Failed, Card Not Sold. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_CardNotSold", getApplicationContext()));
                            break;
                        case 5: //Not Enough Balance
                            mLog.e("Commit Failed, Insufficient Balance. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_NotEnoughBalance", getApplicationContext()));
                            break;
                        case 6: // Product Not Returnable
                            mLog.e("Commit Failed, Product Non Returnable. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_ProductNotReturnable", getApplicationContext()));
                            break;
                        case 8://Error Processing Voucher
                            mLog.e("Commit Failed, Error Processing Voucher. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_ProductNotReturnable", getApplicationContext()));
                            break;
                        case 9://Error Redeeming Voucher
                            mLog.e("Commit Failed, Error Redeeming The Voucher. resultCode: " + resultCode + " Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_ProductNotReturnable", getApplicationContext()));
                            break;

                        default:
                            mLog.e("Unknown resultCode. (" + resultCode + ") Result: " + result);
                            unlockScreen(true);
                            voidTransactionandClose(904, false, false,
                                    DcsSacoaUtils.getResourceString(
                                            "error_CheckLogs", getApplicationContext()));
                            break;
                    }
                    // Runs after every branch, including the success path, where a printing or
                    // confirmation dialog may already be open.
                    dialogStatus(false);
                }
            });

            sendCommit.execute();
        } catch (Exception ex) {
            mLog.e("Send Commit Failed. Exception: " + ex.getMessage());
            ex.printStackTrace();
            dialogStatus(false);
            voidTransactionandClose(904, false, false,
                    DcsSacoaUtils.getResourceString("toastOperationAborted", getApplicationContext()));
        }
    }

    private void printModeSelect() {
        // Printer modes 0 and 1 print at once. Any other mode asks first, and declining skips the
        // receipt but still shows the success dialog and result.
        if (PosConfig.PRINTER_MODE == 0 || PosConfig.PRINTER_MODE == 1) {
            //Print Only Ticket
            printReceipt();
        } else {
            //Print Confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(DcsSacoaUtils.getResourceString("print_confirm", getApplicationContext()));
            // The prompt cannot be dismissed by touching outside or pressing back, so the user
            // must choose OK or Cancel before showResult runs.
            builder.setCancelable(false);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            printReceipt();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(DcsSacoaUtils.getResourceString(
                    "lblCancel", getApplicationContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unlockScreen(true);
                    showResult(true);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void printReceipt() {
        // With printing disabled the flow goes straight to the success dialog. The commit has
        // already gone through, so the sale stands either way.
        if (PosConfig.PRITNER_ENABLED) {
            try {

                ReceiptInfo tkHeader = new ReceiptInfo();
                //Set Receipt Information in the Object
                tkHeader.cartList = carts;
                // The card number is stored on the receipt as an int. A non-numeric value makes
                // parseInt throw, which falls into the catch below: no receipt, but still the
                // success dialog.
                if (cardNro != null && cardNro != "" && cardNro.length() > 0) {
                    tkHeader.card = Integer.parseInt(cardNro);
                } else {
                    tkHeader.card = 0;
                    mLog.d("Card Nro is not a valid Integer, defaulted to 0. Card: " + cardNro);
                }
                tkHeader.subTotalAmt = totals.subTotal1;
                // tendered is paidAmount, the sum of payment amounts, while each PaymentDetail
                // keeps its own tendered value in the payments list.
                tkHeader.tendered = paidAmount;
                tkHeader.paymode = selectedPaymode; //Save this for later use
                tkHeader.totalTax = totals.totalTax;
                tkHeader.totalDisccount = totals.totalDiscount;
                tkHeader.cashierName = PosConfig.glb_Cashier.lastName + ", " + PosConfig.glb_Cashier.firstName;
                tkHeader.receiptNro = totals.invoiceNo;
                tkHeader.typeID = 1;
                tkHeader.payments = listPaymentsDetails;
                //Send Object to the Printer Activity
                Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("printing",
                        getApplicationContext()), Toast.LENGTH_LONG).show();

                Intent in = new Intent(this, PrintActivity.class);
                in.putExtra("ticketInfo", tkHeader);
                // PrintActivity reports back through onActivityResult with request code 1001. That
                // handler shows the result dialog, so no dialog is opened here.
                startActivityForResult(in, 1001);

            } catch (Exception ex) {
                mLog.e("Error Creating Order Json" + ex.getMessage());
                Toast.makeText(getApplicationContext(), "Printing Receipt Failed.",
                        Toast.LENGTH_LONG).show();
                // Any failure building the receipt still ends with the success dialog, because the
                // transaction itself is already committed.
                unlockScreen(true);
                showResult(true);
            }
        } else {
            //Print Disabled
            Toast.makeText(getApplicationContext(), "Printer Disabled",
                    Toast.LENGTH_LONG).show();
            mLog.d("Pritner Disabled, No Receipt");
            unlockScreen(true);
            showResult(true);
        }
    }

    public void printDcsPrinterManager() {
        try {
            // The printer manager is sent only the items of the non-card cart. It is skipped when
            // the feature is off or there is no such cart.
            if (PosConfig.PRINTER_DCS_PRITNER_MANAGER && cart != null) {
                //Dcs Printer Manager is available
                SetDcsPrinterManager printerManger = new SetDcsPrinterManager(PosConfig.glb_Cashier, cart.getItems(), totals.invoiceNo);
                // The result only produces a toast and a log line. Success or failure here does
                // not change the screen state or the activity result.
                printerManger.setCommitListener(new GetResultListener() {
                    @Override
                    public void onCommitFinish(String result, Boolean success) {
                        if (success) {
                            Toast.makeText(getApplicationContext(), "Dcs PrinterManager: " +
                                    DcsSacoaUtils.getResourceString("toastSuccess", getApplicationContext())
                                    , Toast.LENGTH_LONG).show();
                            mLog.e("Dcs PrinterManager Success");
                        } else {// Failed request
                            Toast.makeText(getApplicationContext(), "Dcs PrinterManager Failed. ", Toast.LENGTH_LONG).show();
                            mLog.e("Dcs PrinterManager Failed. Result: " + result);
                        }
                    }
                });
                printerManger.execute();
            }
        } catch (Exception ex) {
            mLog.e("Dcs PrinterManager Failed. Ex: " + ex.getMessage());
            Toast.makeText(getApplicationContext(), "Dcs PrinterManager Failed. ", Toast.LENGTH_LONG).show();
        }
    }


    private void addPayment(PaymentDetail pmDetail) {
        try {
            listPaymentsDetails.add(pmDetail);
            // Each amount is rounded through MONEY_FORMAT before it is added, and each result to the
            // format's step, so paidAmount and amountDue stay at the format's precision instead of
            // drifting with binary fractions that MONEY_FORMAT would round up by one more cent.
            paidAmount = DcsSacoaUtils.toMoneyPrecision(paidAmount + Double.valueOf(PosConfig.MONEY_FORMAT.format(pmDetail.amount)));
            // The tendered value of the newest payment is kept apart from the running paid total.
            lastTenderedAmount = pmDetail.tendered;

            amountDue = DcsSacoaUtils.toMoneyPrecision(Double.valueOf(PosConfig.MONEY_FORMAT.format(amountDue)) - Double.valueOf(PosConfig.MONEY_FORMAT.format(pmDetail.amount)));
            // These views are bound in showCartDetails, so a payment added before the totals load
            // throws here and reaches the catch below.
            payments_txtTendered.setText(PosConfig.MONEY_FORMAT.format(paidAmount));
            payments_txtBalance.setText(PosConfig.MONEY_FORMAT.format(amountDue));

            // Input is enabled again first. When the balance is settled, commit then brings up its
            // own progress dialog.
            unlockScreen(true);
            // Exact and overpaid balances both commit. For amountDue 10.00 and a payment of 10.00,
            // the balance becomes 0.00 and the commit starts. A payment of 4.00 leaves 6.00, and
            // the screen waits for the next paymode.
            if (amountDue <= 0) {
                // There is nothing left to get paid. Commit the transaction
                commit();
            }

        } catch (Exception ex) {
            Toast.makeText(this, "Error adding Payment. " + DcsSacoaUtils.getResourceString("error_CheckLogs", this),
                    Toast.LENGTH_LONG).show();
            mLog.e("Error addPayment. Ex: " + ex.getMessage());
            // The payment fields are logged one by one inside their own try, so a failure while
            // logging cannot throw out of the outer catch.
            try {
                mLog.e("    Error addPayment. Payment ID: " + pmDetail.paymentId);
                mLog.e("    Error addPayment. Payment Type: " + pmDetail.paymodeTypeId);
                mLog.e("    Error addPayment. Payment Amount: " + pmDetail.amount);
                mLog.e("    Error addPayment. Payment Name: " + pmDetail.paymodeName);
            } catch (Exception ex2) {
            }
        }

    }


    /**
     * Changes the Amount To Pay Based on the option selected.
     *
     * @param splitType Tipe de pago (1-Amount, 2-Percentage, 3-Even)
     */

    private void changeAmtToPay(final int splitType) {
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        // Any earlier quantity dialog is removed in the same transaction, so at most one
        // "requestQty" fragment exists.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("requestQty");

        final RequestQty getQty = new RequestQty();

        Bundle args = new Bundle();
        // We need to check title for way of payment
        if (prev != null) {
            ft.remove(prev);
        }

        // The title is the only thing the split type changes in the dialog. Types other than 1, 2
        // and 3 return before anything is shown.
        switch (splitType) {
            case 1:
                args.putString("title", DcsSacoaUtils.getResourceString(
                        "payment_split_amount", getApplicationContext()));
                break;
            case 2:
                args.putString("title", DcsSacoaUtils.getResourceString(
                        "payment_split_percentage", getApplicationContext()));
                break;
            case 3:
                args.putString("title", DcsSacoaUtils.getResourceString(
                        "payment_split_even", getApplicationContext()));
                break;
            default:
                return;
        }

        getQty.setArguments(args);
        getQty.show(ft, "requestQty");

        getQty.setRequestQtyListener(new RequestQtyListener() {
            @Override
            public void onQtySelected(Double qty) {

                // A zero quantity is rejected before the switch, which also keeps the even split
                // from dividing by zero. The screen is not unlocked on this path.
                if (qty == 0) {
                    Toast.makeText(getApplicationContext(),
                            DcsSacoaUtils.getResourceString("payment_split_partial_split_in_zero", getApplicationContext()),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                switch (splitType) {
                    // An amount entered by the user goes through setAmountToPay, which rejects it
                    // when it is above the remaining balance.
                    case 1:
                        // amount
                        setAmountToPay(qty);
                        setAmountToPay(qty);
                        break;
                    case 2:
                        // percentage
                        setAmountToPay(amountDue * qty / 100);
                        break;
                    case 3:
                        // 1 of x (even)
                        setAmountToPay(amountDue / qty);
                        break;
                }
            }
        });

        // Cancelling the quantity dialog leaves amountToPay as it was and enables the input again.
        getQty.onCustomCancelListener(new OnCustomCancelListener() {
            @Override
            public void onCancel() {
                unlockScreen(true);
            }
        });


    }

    public void setAmountToPay(Double amt) {
        // The raw value is compared with amountDue, and a larger one leaves amountToPay unchanged
        // with a toast. A smaller one is stored after rounding through MONEY_FORMAT.
        // Double.valueOf must be able to parse the formatted text, so the format must not add
        // grouping or currency characters.
        if (amt > amountDue) {
            Toast.makeText(this, DcsSacoaUtils.getResourceString("payment_split_partial_higher", this) + "  " + PosConfig.MONEY_FORMAT.format(amountDue),
                    Toast.LENGTH_LONG).show();
        } else {
            this.amountToPay = Double.valueOf(PosConfig.MONEY_FORMAT.format(amt));
            payments_txtAmtToPay.setText(PosConfig.MONEY_FORMAT.format(amountToPay));
        }
        // Make Buttons and Options available
        unlockScreen(true);
    }

    /**
     * This method will be called automatically after voiding a credit Card payment.
     *
     * @param paymentsToRemove Lista de pagos a Remover de la lista.
     */
    private void removePayments(ArrayList<PaymentDetail> paymentsToRemove) {
        // Undoes addPayment for each payment the rollback dialog reports as voided. A null or
        // empty list changes nothing.
        int cant;
        if (paymentsToRemove == null) {
            return;
        }
        cant = paymentsToRemove.size();
        if (cant == 0) {
            return;
        }
        for (int i = 0; i < cant; i++) {
            for (int x = 0; x < listPaymentsDetails.size(); x++) { //Row Number
                // Matching is by object identity, so only the same PaymentDetail objects held in
                // listPaymentsDetails are removed. Equal copies are not.
                if (paymentsToRemove.get(i) == listPaymentsDetails.get(x)) {
                    // The inverse of the addPayment arithmetic. With paidAmount 30.00, amountDue
                    // 0.00 and a voided 10.00 card payment, paidAmount becomes 20.00 and amountDue
                    // 10.00.
                    paidAmount = DcsSacoaUtils.toMoneyPrecision(paidAmount - Double
                            .valueOf(PosConfig.MONEY_FORMAT.format(listPaymentsDetails.get(x).amount)));
                    amountDue = DcsSacoaUtils.toMoneyPrecision(Double.valueOf(PosConfig.MONEY_FORMAT.format(amountDue))
                            + Double.valueOf(PosConfig.MONEY_FORMAT.format(listPaymentsDetails.get(x).amount)));
                    listPaymentsDetails.remove(x);
                    payments_txtTendered.setText(PosConfig.MONEY_FORMAT.format(paidAmount));
                    payments_txtBalance.setText(PosConfig.MONEY_FORMAT.format(amountDue));
                }
            }
        }
    }

    /**
     * Check if there is any active payment in Credit Card Payment.
     *
     * @return TRUE si se necesita reversar los pagos en CC.
     */
    public boolean checkForCcAuthorized() {
        // Before the totals load, nothing can have been paid, so there is nothing to roll back.
        if (totals == null) {
            return false;
        }
        // Return transactions, where totalToPay is zero or less, never report card payments to
        // void. Otherwise the first payment with type 2 is enough; a payment without a type is
        // skipped.
        if (totals.totalToPay > 0) {
            for (PaymentDetail pm : listPaymentsDetails) {
                if (pm.paymodeTypeId != null) {
                    if (pm.paymodeTypeId == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Return the number of CC payments.
     *
     * @return String Cantidad de pagos en credit card.
     */
    public String getAmountOfCcard() {
        // Counts recorded payments whose paymode type is 2 (card). The comparison unboxes
        // paymodeTypeId, which every recorded payment carries. totals must already be loaded.
        Integer count = 0;
        // When totalToPay is zero or less, the count stays 0 and the result is "0".
        if (totals.totalToPay > 0) {
            for (PaymentDetail pm : listPaymentsDetails) {
                if (pm.paymodeTypeId == 2) {
                    count++;
                }
            }
        }
        return count.toString();
    }

    /**
     * Opened from the on-screen void button. Unlike rollBackCCardAndClose, the activity stays open
     * after the voided payments are removed, so the user can keep paying.
     */
    private void rollBackCCard() {

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();

        // A rollback dialog that is already showing is dismissed before the new one replaces the
        // field.
        if (ccRollBack != null) {
            if (ccRollBack.getDialog() != null) {
                if (ccRollBack.getDialog().isShowing()) {
                    ccRollBack.dismiss();
                    ccRollBack = null;
                }
            }
        }

        // The dialog receives the full payment list. Its listener reports which entries were
        // voided, and removePayments restores the balance from them.
        ccRollBack = RollBack_cc_payments.newInstance(listPaymentsDetails);
        ccRollBack.show(ft, "rollBack_cc");
        // Once shown, the dialog cannot be dismissed by back or by touching outside. It closes
        // only through its own listeners.
        ccRollBack.setCancelable(false);
        ccRollBack.setRollBackListener(new PaymentsRollBackListener() {
            @Override
            public void onTransacctionFinished(ArrayList<PaymentDetail> paymentsList) {
                removePayments(paymentsList);
            }
        });
        ccRollBack.onCustomCancelListener(new OnCustomCancelListener() {
            @Override
            public void onCancel() {
                unlockScreen(true);
            }
        });

    }

    /**
     * Alert the user in case of void any registered paymnet. Go Back/Close to the previous screen if there'n nothing
     * to void or charged into the users accounts.
     *
     * @param resultState resultState to char the main screen
     * @param clearCart   In case this parameter is true, it will clear all related information for the order.
     * @param title       Message to show to the user while trying to alert him about this action.
     */
    public void voidTransactionandClose(final int resultState, boolean clearCart, boolean canBeCanceled, String title) {
        //If there is no items inside the cart or no card paid tenders return.
        if (!clearCart && !checkForCcAuthorized() && canBeCanceled) {
            setResult(resultState);
            mLog.i("No Payments/Items To Void, go back to Main");
            finish();
            return;
        }

        // Input stays disabled while the prompt is open. The negative button enables it again.
        unlockScreen(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(title);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLog.i("Cancel Screen Accepted By User");
                        // The result is set before the rollback dialog opens, so it is in place
                        // when rollBackCCardAndClose finishes the activity.
                        setResult(resultState);
                        rollBackCCardAndClose();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(DcsSacoaUtils.getResourceString(
                "lblCancel", getApplicationContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLog.i("Cancel Screen Aborted By User");
                unlockScreen(true);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The same rollback dialog as rollBackCCard, except that its finish listener closes the
     * activity after removing the voided payments. The caller has already set the result code.
     */
    private void rollBackCCardAndClose() {
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();

        if (ccRollBack != null) {
            if (ccRollBack.getDialog() != null) {
                if (ccRollBack.getDialog().isShowing()) {
                    ccRollBack.dismiss();
                    ccRollBack = null;
                }
            }
        }

        ccRollBack = RollBack_cc_payments.newInstance(listPaymentsDetails);
        ccRollBack.show(ft, "rollBack_cc");
        ccRollBack.setCancelable(false);
        ccRollBack.setRollBackListener(new PaymentsRollBackListener() {
            @Override
            public void onTransacctionFinished(ArrayList<PaymentDetail> paymentsList) {
                removePayments(paymentsList);
                mLog.d("Payments Voided, Closing Now.");
                finish();
            }
        });
        // If the rollback dialog is cancelled, the activity stays open with the screen enabled,
        // and the result code set by the caller remains.
        ccRollBack.onCustomCancelListener(new OnCustomCancelListener() {
            @Override
            public void onCancel() {
                unlockScreen(true);
            }
        });
    }


    /**
     * Builds and shows the final success dialog. Only a true argument does anything, and the OK
     * button is the only way out, returning 901.
     */
    private void showResult(Boolean success) {
        int count = 0;
        String resultState = "\r \n";
        if (success) {
            // A sale lists one line per payment: number, paymode name, tendered value and change.
            // For tendered 20.00 and amount 15.00 the change shown is 5.00. A return shows instead
            // the amount to give back, which is totalToPay itself.
            if (totals.totalToPay > 0) {
                // Show All Payments
                for (PaymentDetail pm : listPaymentsDetails) {
                    count++;
                    resultState += count + ")  " + pm.paymodeName + " ";
                    resultState += DcsSacoaUtils.getResourceString("lblpayment", getApplicationContext()) + ":  ";
                    resultState += DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getApplicationContext()) + " ";
                    resultState += PosConfig.MONEY_FORMAT.format(pm.tendered) + "  ";
                    resultState += "   " + DcsSacoaUtils.getResourceString("lblChange", getApplicationContext()) + "  ";
                    resultState += DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getApplicationContext()) + " ";
                    resultState += PosConfig.MONEY_FORMAT.format(DcsSacoaUtils.toMoneyPrecision(pm.tendered - pm.amount));
                    resultState += "\r \n";
                }
            } else {
                // Return items no payments, show amount to return
                resultState = "\r \n";
                resultState += "   " + DcsSacoaUtils.getResourceString("amount_to_return", getApplicationContext()) + ":  ";
                resultState += DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getApplicationContext()) + " ";
                resultState += PosConfig.MONEY_FORMAT.format(totals.totalToPay) + "  ";
                resultState += "\r \n";
            }
            String title = DcsSacoaUtils.getResourceString("toastSuccess", getApplicationContext()) + ". \r\n " + resultState;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView textView = new TextView(getApplicationContext());
            textView.setText(title);
            textView.setTextSize(15);
            // The title is a TextView built in code, so the multi-line summary keeps its own size
            // and color.
            textView.setTextColor(Color.parseColor("#17577E"));
            builder.setCustomTitle(textView);

            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(901);
                            finish();
                            dialog.dismiss();
                        }
                    });
            // The dialog cannot be dismissed with back. Only OK, which sets 901 and finishes,
            // closes it.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void setCurrencySymbol(String symbol) {
        TextView symbol1;
        TextView symbol2;
        TextView symbol3;
        TextView symbol4;
        TextView symbol5;
        TextView symbol6;
        TextView symbol7;
        // All seven labels are in one try. A missing view throws on its setText, and labels set
        // before that keep the new symbol.
        try {
            symbol1 = (TextView) findViewById(R.id.payments_symbol1);
            symbol2 = (TextView) findViewById(R.id.payments_symbol2);
            symbol3 = (TextView) findViewById(R.id.payments_symbol3);
            symbol4 = (TextView) findViewById(R.id.payments_symbol4);
            symbol5 = (TextView) findViewById(R.id.payments_symbol5);
            symbol6 = (TextView) findViewById(R.id.payments_symbol6);
            symbol7 = (TextView) findViewById(R.id.payments_symbol7);

            symbol1.setText(symbol);
            symbol2.setText(symbol);
            symbol3.setText(symbol);
            symbol4.setText(symbol);
            symbol5.setText(symbol);
            symbol6.setText(symbol);
            symbol7.setText(symbol);
        } catch (Exception ex) {
            mLog.d("Error Setting Currency Symbol. Ex: " + ex.getMessage());
            Toast.makeText(this, DcsSacoaUtils.getResourceString("error_CheckLogs", this),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Despite the parameter name, true enables and false disables the paymode buttons and the
     * three navigation buttons.
     */
    private void unlockScreen(Boolean lock) {
        try {
            // paymodeList is null until definePaymodeButtons runs, so early calls only affect the
            // three navigation buttons.
            if (paymodeList != null) {
                paymodeList.setEnabled(lock);
                for (int i = 0; i < paymodeList.getChildCount(); i++) {
                    View child = paymodeList.getChildAt(i);
                    // Card buttons stay disabled whenever card payments are turned off, matching
                    // how definePaymodeButtons created them.
                    boolean ccOff = child.getTag() instanceof Paymode
                            && ((Paymode) child.getTag()).type == 2 && !PosConfig.CREDITCARD_ENABLED;
                    child.setEnabled(lock && !ccOff);
                }
            }
            // These three buttons are bound in onCreate before any call here, so they are set
            // whenever this method runs.
            btnVoidTrn.setEnabled(lock);
            btnContinueShopping.setEnabled(lock);
            btnCancelTransacction.setEnabled(lock);
            mLog.d("Screen Locked" + lock);
        } catch (Exception ex) {
            mLog.d("Error Locking Screen. Ex: " + ex.getMessage());
            Toast.makeText(this, DcsSacoaUtils.getResourceString("error_CheckLogs", this),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void setWaitDialog() {
        try {
            // Creates a fresh, hidden progress dialog each call. It cannot be cancelled by the
            // user, so only dialogStatus(false) or onDestroy removes it.
            if (pDialog != null) {
                pDialog = null;
            }
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
            pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
        } catch (Exception ex) {
            mLog.e("Error Creating WaitDialog. Ex: " + ex.getMessage());
            Toast.makeText(this, DcsSacoaUtils.getResourceString("error_CheckLogs", this),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows or hides the single wait dialog. hide keeps it for reuse across requests, and it does
     * nothing when setWaitDialog failed or onDestroy already cleared it.
     */
    private void dialogStatus(boolean show) {
        if (pDialog != null) {
            if (show) {
                pDialog.show();
            } else {
                pDialog.hide();
            }
        }
    }
}
