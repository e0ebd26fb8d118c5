/*
 * Takes payment of a fixed total from a card swiped on a USB reader, shown as a dialog.
 * newInstance stores the total as a string and the Paymode in the arguments, and onCreateView
 * parses them, shows the formatted total and titles the dialog with the paymode name. The reader
 * listener is attached in onResume through initReader and removed in onPause, so swipes are
 * handled only while the dialog is in front. A usable swipe builds a PaymentDetail and sends it
 * for authorization. On approval it is handed to the submit listener and the dialog closes, while
 * a cancel by the user fires the cancel listener.
 */
package dcs.mPOS.Payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsPosSubmitListener;
import dcs.mPOS.eventListeners.GetAuthResultListener;
import dcs.mPOS.eventListeners.OnCustomCancelListener;
import dcs.mPOS.httpRequest.GetPaymentAuthorization;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.NumberFormat;

public class Payment_type3 extends DialogFragment {
	private Paymode pm = null;
	private TextView lblPaymentTotal;
	private TextView lblPaymentTitle;
	private TextView lblMsg;

	private ProgressDialog pDialog;
	private Double total;
	private MLog mLog;
	private iReaderUSB usbReader;

	private OnCustomCancelListener cancelListener;
	private DcsPosSubmitListener submitListener;

	public Payment_type3() {

	}

	/**
	 * The total travels as a string and is parsed in onCreateView with Double.valueOf, so it must
	 * be a plain decimal such as "12.50"; a formatted value like "$12.50" throws
	 * NumberFormatException there.
	 */
	public static Payment_type3 newInstance(String total, Paymode pm) {
		Payment_type3 df = new Payment_type3();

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

	/**
	 * Forwards the finished payment to the listener set by setDcsPosSubmitListener; with no
	 * listener the payment goes nowhere, yet returnPayment still dismisses the dialog.
	 */
	public void onPaymentSubmit(PaymentDetail pmDetail) {
		if (this.submitListener != null) {

			this.submitListener.onPaymentSubmit(pmDetail);
		}
	}

	public void onCustomCancelListener(OnCustomCancelListener eventListener) {
		this.cancelListener = eventListener;
	}

	/**
	 * Reached from onCancel when the user backs out or taps outside; returnPayment closes with
	 * dismiss, which does not pass through onCancel, so a completed payment does not also report a
	 * cancel.
	 */
	public void cancelListener() {
		if (this.cancelListener != null) {
			this.cancelListener.onCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.payment_type3, container, false);
		mLog = new MLog(getActivity().getApplicationContext(),
				PosConfig.LOG_LEVEL, this.getClass().getSimpleName());

		lblPaymentTotal = (TextView) v.findViewById(R.id.txtPaymentTotal);
		pm = (Paymode) getArguments().getSerializable("paymode");
		// The arguments are read here rather than in onCreate, so the paymode and total are
		// re-read each time the view is created.
		total = Double.valueOf(getArguments().getString("total"));
		lblPaymentTotal.setText(PosConfig.MONEY_FORMAT.format(total));

		lblMsg = (TextView) v.findViewById(R.id.swipcc);
		DcsSacoaUtils.getResourceString("lblpayment", getActivity()
				.getApplicationContext());

		getDialog().setTitle(
				pm.name.toString()
						+ " "
						+ DcsSacoaUtils.getResourceString("lblpayment",
								getActivity().getApplicationContext()));

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		initReader();
		super.onResume();
	}

	@Override
	public void onPause() {
		disableReading();
		super.onPause();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelListener();
		super.onCancel(dialog);
	}

	public void initReader() {

		// The reader reports each event through onDataChange with a status code; views and toasts
		// are touched only inside the Runnable posted to the UI thread, while the reopen step
		// below runs directly on the calling thread right after posting.
		CardDataEventListener mListener = new CardDataEventListener() {
			@Override
			public void onDataChange(final int result) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {

							// Reader status codes
							switch (result) {
							// Only status 0 produces a payment; the other codes just log, and
							// status 6 also shows a toast. The whole amount due goes on the card,
							// because amount is set to total.
							case 0:
								if (usbReader != null) {

									mLog.d("USB Reader: Valid Track1 Card: "
											+ usbReader.getTrack1());

									PaymentDetail pmDetail = new PaymentDetail();
									pmDetail.playcardNumber = usbReader
											.getTrack1();
									pmDetail.amount = total;
									pmDetail.paymentId = pm.id;
									pmDetail.paymodeTypeId = pm.type;
									
									// Reading stops before the request is sent, so another swipe
									// cannot start a second authorization for the same dialog. An
									// invalid or declined card turns it back on for another try,
									// if the dialog is still in front.
									disableReading();
									authorizePayment(pmDetail);
									
								}
								break;
							case 6:
								Toast.makeText(
										getActivity().getApplicationContext(),
										"Card Type Not Supported",
										Toast.LENGTH_SHORT).show();
								mLog.e("Unsuported RFID Type. "
										+ usbReader.getStatus());
								break;
							case 4:
								if (usbReader != null) {
									mLog.e("USB Reader: Invalid Track Information. Status"
											+ usbReader.getStatus());
								}
								break;
							case 1:
								if (usbReader != null) {
									mLog.i("USB Reader: "
											+ usbReader.getStatus());
								}
								break;
							case 2:
								if (usbReader != null) {
									mLog.i("USB Reader: "
											+ usbReader.getStatus());
								}
								break;
							case 3:
								if (usbReader != null) {
									mLog.e("USB Reader: "
											+ usbReader.getStatus());
								}
								break;
							}
						} catch (Exception e) {
							Log.e("USB Reader",
									"Failed at Card Balance. Ex: "
											+ e.getMessage());
						}
					}
				});

				// For the reader named "wintec" the device is reopened after every event unless
				// the singleton reports it paused; this runs without waiting for the posted
				// Runnable.
				if (usbReader != null
						&& usbReader.getReaderName().equals("wintec")
						&& !SingletonReader.isPaused()) {
					usbReader.openDevice();
				}
			}
		};

		// The reader comes from a shared singleton that is given this dialog's listener, and
		// startReader is called on every resume.
		usbReader = SingletonReader.getInstance(getActivity(),
				PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();

	}

	/**
	 * Removes the listener rather than closing the device; any failure is logged and swallowed so
	 * onPause still reaches super.onPause.
	 */
	private void disableReading() {
		try {
			if (usbReader != null) {
				usbReader.removeListener();
				mLog.d("USB Reader Disabled");
			}
		} catch (Exception ex) {
			mLog.e("disableReading Ex: " + ex.getMessage());
		}
	}

	/**
	 * A track value of "-1" is rejected here with a toast and no request is sent; otherwise
	 * GetPaymentAuthorization is built with the type "playcard" and executed, and its listener
	 * decides the outcome. Reading is turned back on only while the fragment is resumed, since
	 * onResume will attach it again otherwise.
	 */
	private void authorizePayment(final PaymentDetail pmDetail) {

		try {
			
			if(pmDetail.playcardNumber.equals("-1")){
				
				Toast.makeText(
						getActivity().getApplicationContext(),
						DcsSacoaUtils.getResourceString("error_invalid_card",
								getActivity().getApplicationContext()),
						Toast.LENGTH_LONG).show();
				if (isResumed()) initReader();
				return;
			}
			
			GetPaymentAuthorization getPaymenAutho = new GetPaymentAuthorization(
					pmDetail, getActivity().getApplicationContext(), "playcard");
			
			getPaymenAutho.setListener(new GetAuthResultListener() {

				@Override
				public void onCommitFinish(String result,
						Boolean success, Integer ccTrnId) {
					
					// Action based on response
					try {
						
						// On approval tendered is set equal to amount, so no change is due. On
						// decline the card number is parsed as a number only to format it with
						// grouping, e.g. "1234567" shows as "1,234,567 - Declined - " plus the
						// server text in a US locale; a non-numeric number throws and lands in the
						// catch below, which shows the check-logs message instead.
						if(success){
							pmDetail.tendered = pmDetail.amount;
							returnPayment(pmDetail);
							
						}else{
							if (isResumed()) initReader();
							lblMsg.setText(NumberFormat
									.getInstance().format(Double.parseDouble(pmDetail.playcardNumber))
									+" - Declined - " +result );
							mLog.e("Error Getting Card Balance. Card: " + result);
						}
						
					} catch (Exception e) {
						
						if (isResumed()) initReader();
						lblMsg.setText(NumberFormat
								.getInstance().format(Double.parseDouble(pmDetail.playcardNumber))
								+" - Declined - "
								+ DcsSacoaUtils.getResourceString("error_CheckLogs",
						                getActivity().getApplicationContext()) );
	                    
						mLog.e("Error onCommitFinish. Response: " + result
								+ " Ex: " + e.getMessage());
					}
				}
			});

			getPaymenAutho.execute();

		} catch (Exception e) {
			// Errors while building or starting the request do not call initReader, so reading
			// stays off until the next onResume.
			lblMsg.setText(DcsSacoaUtils.getResourceString("error_CheckLogs",
	                getActivity().getApplicationContext()) );
			mLog.e("Error authorizePayment. Ex: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The listener is notified before dismiss, so it runs while the fragment is still attached.
	 */
	public void returnPayment(PaymentDetail pmDetail) {
		lblMsg.setText(NumberFormat
				.getInstance().format(Double.parseDouble(pmDetail.playcardNumber)));
		onPaymentSubmit(pmDetail);
		dismiss();
	}

}
