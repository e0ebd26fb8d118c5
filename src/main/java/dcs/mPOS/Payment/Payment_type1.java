/*
 * Shows a numeric keypad dialog for entering the amount tendered against a fixed total, working
 * out the change and passing a PaymentDetail to a submit listener. newInstance stores the total
 * and Paymode in the arguments, and onCreateView reads them back and wires the keys. Each key
 * press goes through btnCalc, which edits strAmount, redraws the tendered label and calls
 * calcChange. calcChange enables Submit once the tendered amount covers the total. btnSubmit then
 * builds the PaymentDetail and hands it to the listener.
 */
package dcs.mPOS.Payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.math.RoundingMode;

public class Payment_type1 extends DialogFragment {

	private TextView lblPaymentTotal, lblTender,lblchange;

	private BootstrapButton btnSubmit, btnCancel;

	private OnCustomCancelListener cancelListener;
	private DcsPosSubmitListener submitListener;
	private Paymode pm;
	private Double total ;
	/**
	 * Raw keypad input as typed, such as "12.5"; it is parsed with Double.valueOf whenever the
	 * tendered label, the change or the submitted payment is worked out.
	 */
	private String strAmount = "";
	
	public Payment_type1() {
	}

	public void setDcsPosSubmitListener(DcsPosSubmitListener eventListener) {
		this.submitListener = eventListener;
	}

	/**
	 * Forwards the payment and dismisses only when a listener is set; with no listener the call
	 * does nothing and the dialog stays open.
	 */
	public void onPaymentSubmit(PaymentDetail paymentDetail) {
		if (submitListener != null) {
			submitListener.onPaymentSubmit(paymentDetail);
			dismiss();
		}
	}
	public void onCustomCancelListener(OnCustomCancelListener eventListener){
		this.cancelListener=eventListener;
	}
	public void cancelListener(){
		if (this.cancelListener != null) {
			
			this.cancelListener.onCancel();
			
		}
	    	     
	}
	


	/**
	 * The total travels as a String and is parsed in onCreateView; the Paymode is stored with
	 * putSerializable, so it must be Serializable.
	 */
	public static Payment_type1 newInstance(String total, Paymode pm) {
		Payment_type1 df = new Payment_type1();
		Bundle args = new Bundle();
		args.putString("total", total);
		args.putSerializable("paymode", pm);
		df.setArguments(args);
		return df;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DcsSacoaUtils.changeLanguage(getActivity().getApplicationContext(), PosConfig.Language);
		View v = null;
		v = inflater.inflate(R.layout.payment_t1, container, false);
		
		// MONEY_FORMAT is a shared static format, so this rounding mode also applies to any later
		// use of it elsewhere in the app.
		PosConfig.MONEY_FORMAT.setRoundingMode(RoundingMode.UP);

		lblPaymentTotal = (TextView) v.findViewById(R.id.txtPaymentTotal);

		lblTender = (TextView) v.findViewById(R.id.txtTenderAmount);
		lblchange = (TextView) v.findViewById(R.id.txtchange);
		btnSubmit = (BootstrapButton) v
				.findViewById(R.id.btnPaymentType1_Submit);
		btnCancel = (BootstrapButton) v
				.findViewById(R.id.btnPaymentType1_Cancel);

		pm = (Paymode) getArguments().getSerializable("paymode");
		
		// A total that is not numeric makes Double.valueOf throw NumberFormatException here,
		// before the dialog is shown.
		total = Double.valueOf(getArguments().getString("total"));
		
		lblTender.setText("");
		// Submit stays disabled until calcChange finds the tendered amount is at least the total.
		btnSubmit.setEnabled(false);
		
		lblPaymentTotal.setText(PosConfig.MONEY_FORMAT.format(total));

		getDialog().setTitle(
				pm.name.toString() + " "
						+ DcsSacoaUtils.getResourceString("lblpayment", getActivity().getApplicationContext()));

		// All thirteen keypad buttons share one listener, and btnCalc tells them apart by view ID.
		int[] btnIDs = { R.id.btnPaymentType1_Nro0, R.id.btnPaymentType1_Nro00,
				R.id.btnPaymentType1_Nro1, R.id.btnPaymentType1_Nro2,
				R.id.btnPaymentType1_Nro3, R.id.btnPaymentType1_Nro4,
				R.id.btnPaymentType1_Nro5, R.id.btnPaymentType1_Nro6,
				R.id.btnPaymentType1_Nro7, R.id.btnPaymentType1_Nro8,
				R.id.btnPaymentType1_Nro9, R.id.btnPaymentType1_Dot,
				R.id.btnPaymentType1_Clear };
		for (int i = 0; i < btnIDs.length; i++) {
			 BootstrapButton btn = (BootstrapButton) v
					.findViewById(btnIDs[i]);
			
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnCalc(v);
				}
			});
		}
		TextView symbol1 = (TextView)v.findViewById(R.id.paymentT1_symbol1);
		TextView symbol2 = (TextView)v.findViewById(R.id.paymentT1_symbol2);
		TextView symbol3 = (TextView)v.findViewById(R.id.paymentT1_symbol3);
		
		symbol1.setText(DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getActivity().getApplicationContext()));
		symbol2.setText(DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getActivity().getApplicationContext()));
		symbol3.setText(DcsSacoaUtils.getResourceString("defaulCurrencySymbol", getActivity().getApplicationContext()));
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSubmit();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss() does not run onCancel, so pressing Cancel notifies the listener only
				// once.
				cancelListener();
				getDialog().dismiss();
			}
		});
		
		

		return v;
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override  
    public void onCancel(DialogInterface dialog)   
    {  
       // Back or an outside touch cancels the dialog, which is reported to the same cancel
       // listener as the Cancel button.
       cancelListener();
        super.onCancel(dialog);           
    }
	
	public void btnCalc(View v) {
		String nro = new String();
		int btnId = v.getId();
		
		switch (btnId) {
		case R.id.btnPaymentType1_Clear:
			strAmount = "";
			lblTender.setText("");
			lblchange.setText("");
			btnSubmit.setEnabled(false);
			break;
		case R.id.btnPaymentType1_Dot:
			nro = ".";
			// checkForDot returns false only when strAmount already has exactly one dot, so a
			// second dot is ignored; a dot on empty input starts the amount as "0.".
			if (checkForDot(strAmount) == true) {
				 
				if (strAmount == "") {
					strAmount = "0.";
				} else {
					strAmount = strAmount + nro;
				}
				showTendered(strAmount);
			}

			break;
		case R.id.btnPaymentType1_Nro0:
			nro = "0";
			break;
		case R.id.btnPaymentType1_Nro00:
			nro = "00";
			break;
		case R.id.btnPaymentType1_Nro1:
			nro = "1";
			break;
		case R.id.btnPaymentType1_Nro2:
			nro = "2";
			break;
		case R.id.btnPaymentType1_Nro3:
			nro = "3";
			break;
		case R.id.btnPaymentType1_Nro4:
			nro = "4";
			break;
		case R.id.btnPaymentType1_Nro5:
			nro = "5";
			break;
		case R.id.btnPaymentType1_Nro6:
			nro = "6";
			break;
		case R.id.btnPaymentType1_Nro7:
			nro = "7";
			break;
		case R.id.btnPaymentType1_Nro8:
			nro = "8";
			break;
		case R.id.btnPaymentType1_Nro9:
			nro = "9";
			break;
		default:
			break;
		}
		
		// Digit keys append their text here, since the switch only picks it. For example, the keys
		// 1, 2, dot, 5 build "12.5", and "00" appends two zeros at once.
		if(btnId != R.id.btnPaymentType1_Dot && btnId != R.id.btnPaymentType1_Clear){
			strAmount = strAmount + nro;
			showTendered(strAmount);
		}
		
		if( lblTender.getText().toString() != ""){
			calcChange();
		}

	}
	
	private void showTendered(String amt){
		// Double.valueOf accepts a trailing dot, so "12." is shown as the formatted value of 12.
		lblTender.setText(PosConfig.MONEY_FORMAT.format(Double.valueOf(amt)));
	}
	

	public Boolean checkForDot(String val) {
		Boolean b = true;
		if (val.indexOf('.') > -1) {
			if (val.indexOf('.') != val.lastIndexOf('.')) {
				b = true;
			} else
				b = false;
		}
		return b;
	}
	
	public void calcChange(){
		
		Double tendered = Double.valueOf(strAmount);
		// Positive change means the customer is still short. For example, a total of 10 with 20
		// tendered gives -10, which enables Submit and shows 10 as change.
		Double change = DcsSacoaUtils.toMoneyPrecision(total - tendered);
		
		if( change <= 0){
			
			btnSubmit.setEnabled(true);
			// The change label is written only when the tendered amount exceeds the total; an
			// exact amount leaves it as it was.
			if( change < 0 ){
				change = change * -1;
				lblchange.setText(PosConfig.MONEY_FORMAT.format(change));
			}
		}else{
			btnSubmit.setEnabled(false);
		}
	}
	
	public void btnSubmit(){
		Double tendered = Double.valueOf(strAmount);
		Double change = total - tendered;
		dismiss();
		// The submitted amount is the full total, and tendered is the typed value, so any
		// overpayment shows as tendered minus amount.
		onPaymentSubmit(new PaymentDetail(pm.id, total, tendered, null));
		
		// Input is reset only when the tendered amount fell short of the total.
		if( !(change <= 0)){
			lblTender.setText("");
			strAmount = "";
		}
	}
}
