/*
 * Numeric keypad dialog that lets the user build a quantity or amount as text and returns it as a
 * Double. onCreateView reads the optional "title" and "newAmt" arguments. It wires thirteen keypad
 * buttons to btnCalc and hooks the submit and cancel buttons to the two listener fields. btnCalc
 * appends to or clears the amount text, uses checkForDot to allow a single decimal point, and
 * decides after every key whether submit may be pressed. If no listeners are set, submit and
 * cancel only close the dialog.
 */
package dcs.mPOS.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.eventListeners.RequestQtyListener;
import dcs.mPOS.utils.DcsSacoaUtils;

public class RequestQty extends DialogFragment {

    /**
     * Receives the parsed amount on submit; it may stay null, in which case the value is dropped.
     */
    private RequestQtyListener mRequestQtyListener;
    /**
     * Notified both by the cancel button and by a system cancel (back key or outside touch); it
     * may stay null.
     */
    private OnCustomCancelListener cancelListener;
    private TextView txtAmount,txtinfo;
    private BootstrapButton btnSubmit,btnCancel;
    /**
     * frmTitle also changes submit validation: when it is non-null, a zero amount can be
     * submitted.
     */
    private String frmTitle,newAmt;

    public void setRequestQtyListener(RequestQtyListener eventListener) {
        mRequestQtyListener = eventListener;
    }

    public void onQtySelected(Double amount) {
        if (mRequestQtyListener != null) {
            mRequestQtyListener.onQtySelected(amount);
        }
    }

    public void onCustomCancelListener(OnCustomCancelListener eventListener) {
        cancelListener = eventListener;
    }

    public void cancelListener() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(),PosConfig.Language);
        View v = inflater.inflate(R.layout.requestqty_layout, container, false);
        txtAmount = (TextView) v.findViewById(R.id.txt_requestQty_Amount);
        btnSubmit = (BootstrapButton) v.findViewById(R.id.btnPaymentType1_Submit);
        txtinfo = (TextView) v.findViewById(R.id.lbl_requestQty_Title);
        btnCancel = (BootstrapButton) v.findViewById(R.id.btnPaymentType1_Cancel);
        // getArguments() must return a bundle, otherwise the getString calls below throw
        // NullPointerException; both keys inside it are optional.
        Bundle args = getArguments();
        if (args.getString("title") != null) {
            this.frmTitle = args.getString("title");
        }

        if (args.getString("newAmt") != null) {
            this.newAmt = args.getString("newAmt");
        }
        // Submit starts disabled and btnCalc enables it once the entered text qualifies.
        btnSubmit.setEnabled(false);

        // With neither argument, the default resource title is used and the info label is
        // collapsed to zero width. If only newAmt is given, the title is set to null and the label
        // shows newAmt.
        if (frmTitle == null && newAmt == null) {
            getDialog().setTitle(DcsSacoaUtils.getResourceString("lblRequestQty",getActivity().getApplicationContext()));
            // hide the info label
            txtinfo.setWidth(0);
        } else {
            getDialog().setTitle(frmTitle);
            txtinfo.setText(newAmt);
        }

        // btnCalc and Nros are parallel arrays: the view id at Nros[i] is looked up into
        // btnCalc[i], so both need the same 13 entries.
        final BootstrapButton btnCalc[] = new BootstrapButton[13];
        int Nros[] = { R.id.btnPaymentType1_Nro0, R.id.btnPaymentType1_Nro00,
                R.id.btnPaymentType1_Nro1, R.id.btnPaymentType1_Nro2,
                R.id.btnPaymentType1_Nro3, R.id.btnPaymentType1_Nro4,
                R.id.btnPaymentType1_Nro5, R.id.btnPaymentType1_Nro6,
                R.id.btnPaymentType1_Nro7, R.id.btnPaymentType1_Nro8,
                R.id.btnPaymentType1_Nro9, R.id.btnPaymentType1_Dot,
                R.id.btnPaymentType1_Clear };

        for (int i = 0; i < Nros.length; i++) {
            btnCalc[i] = (BootstrapButton) v.findViewById(Nros[i]);

            btnCalc[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btnCalc(v);
                }

            });
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is parsed after dismissing. Keypad entries only build digits with at
                // most one dot, and a leading dot becomes "0.", which parses to 0.0.
                getDialog().dismiss();
                onQtySelected(Double.parseDouble(txtAmount.getText().toString()));

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button calls the listener itself because dismiss() does not trigger
                // onCancel. System cancels reach the listener through onCancel below, so each path
                // notifies it once.
                cancelListener();
                getDialog().dismiss();
            }
        });
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelListener();
        super.onCancel(dialog);
    }

    /**
     * Handles every keypad press. Digit keys append their text, Clear empties the field and
     * disables submit, and Dot appends a point only when checkForDot allows it. The submit state
     * is then recomputed from the resulting text.
     */
    public void btnCalc(View v) {
        String btnNo = new String();
        switch (v.getId()) {
            case R.id.btnPaymentType1_Nro0:
                btnNo = "0";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro00:
                btnNo = "00";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro1:
                btnNo = "1";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro2:
                btnNo = "2";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro3:
                btnNo = "3";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro4:
                btnNo = "4";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro5:
                btnNo = "5";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro6:
                btnNo = "6";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro7:
                btnNo = "7";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro8:
                btnNo = "8";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Nro9:
                btnNo = "9";
                this.txtAmount.setText(this.txtAmount.getText().toString()
                        + btnNo);
                break;
            case R.id.btnPaymentType1_Clear:
                this.txtAmount.setText("");
                // btnNo is still the empty string here, so this second setText leaves the field
                // empty.
                this.txtAmount.setText(btnNo);
                btnSubmit.setEnabled(false);
                break;
            case R.id.btnPaymentType1_Dot:
                btnNo = ".";

                Boolean ans = checkForDot(this.txtAmount.getText().toString());
                if (ans) {
                    // A leading dot is turned into "0." so the text always starts with a digit.
                    if (this.txtAmount.getText().toString().isEmpty()) {
                        this.txtAmount.setText("0" + btnNo);
                    } else {
                        this.txtAmount.setText(this.txtAmount.getText()
                                .toString() + btnNo);
                    }
                }
                break;
        }

        // Empty or unparseable text counts as 0.00; for example, after Clear the empty string
        // fails to parse.
        Double amount= 0.00;

        try {
            amount = Double.parseDouble(this.txtAmount.getText().toString());
        } catch (Exception e) {
            amount = 0.00;
        }

        // Without a title, only a positive amount enables submit: "0" or "0." keep it disabled,
        // while "0.5" enables it. With a title, any non-empty text enables it, including "0". The
        // else branch runs only when the amount is not positive and frmTitle is null. With a title
        // and empty text, submit keeps its earlier state, which Clear has already set to disabled.
        if (amount>0.00 || frmTitle!=null ) {
            if(!this.txtAmount.getText().toString().equals("")){
                btnSubmit.setEnabled(true);
            }
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    /**
     * Returns false only when the string holds exactly one dot, which blocks a second decimal
     * point, and returns true when there is no dot. For "12" it returns true, and for "12." it
     * returns false.
     */
    public Boolean checkForDot(String string) {
        int firstDot = string.indexOf('.');
        if (firstDot > -1) {
            if (string.indexOf('.') != string.lastIndexOf('.'))
                return true;
            else
                return false;
        } else
            return true;
    }
}
