/*
 * Takes payment from a refund voucher read as a one-dimensional barcode, shown as a dialog.
 * Building the view sets the title from the Paymode and at once starts a scan through
 * IntentIntegrator, whose result comes back to onActivityResult. A scanned code is looked up with
 * GetVoucherInfo, and an unredeemed voucher that is redeemable for cash becomes a PaymentDetail
 * passed to the submit listener before the dialog closes. The failure paths shown all go through
 * closeOnError, which reports a cancel and dismisses.
 */
package dcs.mPOS.Payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Refund_Voucher;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.GetVoucherListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.httpRequest.GetVoucherInfo;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;
import dcs.mPOS.utils.ScanActivity;

public class Payment_type4 extends DialogFragment {
	private Paymode pm = null;
	private TextView lblPaymentTotal;
	private TextView lblPaymentTitle;
	private TextView lblMsg;

	private ProgressDialog pDialog;
	private Double total;
	private MLog mLog;

	private OnCustomCancelListener cancelListener;
	private DcsPosSubmitListener submitListener;

	public Payment_type4() {

	}

	/**
	 * The total must be a plain decimal string, because onCreateView parses it with
	 * Double.valueOf.
	 */
	public static Payment_type4 newInstance(String total, Paymode pm) {
		Payment_type4 df = new Payment_type4();

		Bundle args = new Bundle();
		args.putString("total", total);
		args.putSerializable("paymode", pm);
		df.setArguments(args);
		return df;
	}

	// Event Interface Accessor/Mutators
	public void setDcsPosSubmitListener(DcsPosSubmitListener eventListener) {
		this.submitListener = eventListener;
	}

	public void onPaymentSubmit(PaymentDetail pmDetail) {
		if (this.submitListener != null) {

			this.submitListener.onPaymentSubmit(pmDetail);
		}
	}

	public void onCustomCancelListener(OnCustomCancelListener eventListener) {
		this.cancelListener = eventListener;
	}

	public void cancelListener() {
		if (this.cancelListener != null) {
			this.cancelListener.onCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.payment_type4, container, false);
		mLog = new MLog(getActivity().getApplicationContext(),
				PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

		lblPaymentTotal = (TextView) v.findViewById(R.id.txtPaymentTotal);
		total = Double.valueOf(getArguments().getString("total"));
		pm = (Paymode) getArguments().getSerializable("paymode");

		lblMsg = (TextView) v.findViewById(R.id.swipcc);
		DcsSacoaUtils.getResourceString("lblpayment", getActivity()
				.getApplicationContext());

		getDialog().setTitle(
				pm.name.toString()
						+ " "
						+ DcsSacoaUtils.getResourceString("lblpayment",
								getActivity().getApplicationContext()));

		// The scan starts from onCreateView, so each time the view is created a new scan is
		// launched.
		scanVoucher();

		return v;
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
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelListener();
		super.onCancel(dialog);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, data);

		if (result != null) {
			if (result.getContents() == null) {
				Toast.makeText(getActivity(), "Error Reading Barcode",
						Toast.LENGTH_LONG).show();

				closeOnError("Error Reading Barcode");

			} else {

				sendRequest(result.getContents());

			}
		} else {
			// Not a scan result; let the base class handle it
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	/**
	 * Logs the specific reason but shows only the generic invalid-voucher toast, then fires the
	 * cancel listener so the host treats the failure like a user cancel.
	 */
	private void closeOnError(String msg) {

		mLog.e("Voucher Payment Failed: " + msg);
		Toast.makeText(
				getActivity().getApplicationContext(),
				DcsSacoaUtils.getResourceString("invalid_refund_voucher",
						getActivity().getApplicationContext()),
				Toast.LENGTH_SHORT).show();

		cancelListener();
		dismiss();
	}

	private void sendRequest(final String voucherId) {

		GetVoucherInfo getVoucher = new GetVoucherInfo(voucherId);

		getVoucher.setListener(new GetVoucherListener() {

			@Override
			public void onDataArrive(String errorMsg, Refund_Voucher voucher) {
				if (errorMsg != null) {
					closeOnError(errorMsg);
					return;
				}

				// An amount of -1 is handled as an unknown id, separately from errorMsg.
				if (voucher.amount == -1) {
					closeOnError(" Voucher ID not Found. Id: " + voucherId);
					return;
				}

				// The voucher is used only when it is both unredeemed and redeemable for cash; any
				// other combination closes the dialog.
				if (!voucher.redeemed && voucher.redeemedableForCash) {

					lblMsg.setText("Voucher# " + voucherId);

					PaymentDetail pmDetail = new PaymentDetail();
					pmDetail.tendered = voucher.amount;

					// The charge is capped at the amount due while tendered keeps the full voucher
					// value: a 30.00 voucher against a 25.00 total gives amount 25.00 and tendered
					// 30.00, and a 20.00 voucher gives 20.00 for both.
					if (voucher.amount >= total)
						pmDetail.amount = total;
					else
						pmDetail.amount = voucher.amount;

					pmDetail.paymentId = pm.id;
					pmDetail.paymodeTypeId = pm.type;
					pmDetail.voucherId = voucherId;

					returnPayment(pmDetail);

				} else {
					closeOnError("Voucher Not Redeemedable");
				}

			}
		});

		getVoucher.execute();
	}

	public void scanVoucher() {
		// Scanning is limited to one-dimensional codes on camera 0 through ScanActivity; if
		// starting the scan throws, the error is only logged and the dialog stays open with no
		// scan running.
		try {
			IntentIntegrator integrator = IntentIntegrator
					.forSupportFragment(this);
			integrator.setCaptureActivity(ScanActivity.class);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
			integrator.setPrompt("Scan a barcode");
			integrator.setCameraId(0);
			integrator.setBeepEnabled(true);
			integrator.setOrientationLocked(false);
			integrator.initiateScan();
		} catch (Exception e) {
			mLog.e(e.getMessage());
		}
	}

	/**
	 * Shows the amount actually charged in place of the original total, then notifies the listener
	 * and dismisses; unlike closeOnError it does not fire the cancel listener.
	 */
	public void returnPayment(PaymentDetail pmDetail) {
		lblPaymentTotal.setText(PosConfig.MONEY_FORMAT.format(pmDetail.amount));
		onPaymentSubmit(pmDetail);
		dismiss();
	}

}
