package dcs.mPOS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

/**
 * A card screen (CardAnalyze, CardHistory): listens to the USB card reader while shown, loads each
 * valid card read, and prints its receipt (PrintActivity, request 1001).
 */
public abstract class CardScreen extends Activity {

	// Loger Instance
	protected MLog mLog;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Layout Objects
	protected TextView lblInfo;
	private int infoColor;
	protected TextView txtCardNro;
	protected BootstrapButton btnPrint;

	/** Requests the card's data for the screen; the screen shows it when it arrives. */
	protected abstract void requestCard(String cardNro);

	/** Puts the receipt type and text in the receipt Print sends. */
	protected abstract void fillReceipt(ReceiptInfo tkInfo);

	/**
	 * Sets the screen's layout, the logger and the views all card screens have.
	 */
	protected void onCreate(Bundle savedInstanceState, int layout, int info, int card, int print) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(layout);
		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);
		// Create Logger
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

		// Set Layout Objects
		lblInfo = (TextView) findViewById(info);
		infoColor = lblInfo.getCurrentTextColor();
		txtCardNro = (TextView) findViewById(card);
		btnPrint = (BootstrapButton) findViewById(print);
	}

	/**
	 * Loads the card in the "cardNumber" extra; with "0" (or none) waits for a card on the reader.
	 */
	protected void loadGivenCard() {
		String cardNro = getIntent().getStringExtra("cardNumber");
		if (cardNro == null || cardNro.equals("0")) {
			lblInfo.setText(DcsSacoaUtils.getResourceString("label_swipe_card", this));
		} else {
			loadCard(cardNro);
		}
	}

	private void loadCard(String cardNro) {
		btnPrint.setEnabled(false);
		lblInfo.setTextColor(infoColor);
		lblInfo.setText(DcsSacoaUtils.getResourceString("please_wait", this));
		requestCard(cardNro);
	}

	/** Logs the error and shows the check-logs label. */
	protected void showError(String error) {
		mLog.e(error);
		lblInfo.setTextColor(Color.RED);
		lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
	}

	@Override
	protected void onResume() {
		try {
			initReader();
		} catch (Exception e) {
			lblInfo.setTextColor(Color.RED);
			lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", this));
			mLog.e("(" + getClass().getSimpleName() + ") Unexpected Error Starting USB Reader: " + e.getMessage());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		disableReading();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			if (resultCode == 901) {
				mLog.d(getClass().getSimpleName() + " Receipt Printed Successfully");
				Toast.makeText(this, DcsSacoaUtils.getResourceString("toastSuccess", this), Toast.LENGTH_LONG).show();
			} else {
				mLog.d("Unexpected Exit, Printer Failed " + resultCode);
				Toast.makeText(this, "Unexpected Exit, Printer Failed " + resultCode, Toast.LENGTH_LONG).show();
			}
			btnPrint.setEnabled(true);
		}
	}

	/**
	 *  Command called when "Print" Button is pressed, this method is called by On-Click
	 *  Layout Defined Listener
	 * @param v: layout view clicked
	 */
	public void btnPrint(View v) {
		if (PosConfig.PRITNER_ENABLED) {
			btnPrint.setEnabled(false);
			ReceiptInfo tkInfo = new ReceiptInfo();
			fillReceipt(tkInfo);

			Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("printing", getApplicationContext()), Toast.LENGTH_LONG).show();
			Intent in = new Intent(this, PrintActivity.class);
			in.putExtra("ticketInfo", tkInfo);
			startActivityForResult(in, 1001);
		} else {
			Toast.makeText(getApplicationContext(), "Printer Disabled", Toast.LENGTH_LONG).show();
			mLog.d("Pritner Disabled, No Receipt");
		}
	}

	/**
	 *  Command called when "Back" Button is pressed, this method is called by On-Click
	 *  Layout Defined Listener
	 * @param v: layout view clicked
	 */
	public void btnCancel(View v) {
		finish();
	}

	/**
	 * Starts the USB card reader; each valid card read is loaded.
	 */
	public void initReader() {
		CardDataEventListener mListener = new CardDataEventListener() {

			@Override
			public void onDataChange(final int result) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// Check Status of the reader
							switch (result) {
							case 0: // Valid card read
								mLog.d("USB Reader: Valid Track1 Card: " + usbReader.getTrack1());
								if (usbReader.getTrack1().equals("-1")) {
									Toast.makeText(getApplicationContext(), DcsSacoaUtils.getResourceString("error_invalid_card", getApplicationContext()), Toast.LENGTH_LONG).show();
								} else {
									loadCard(usbReader.getTrack1());
								}
								break;
							case 1:
								mLog.i("USB Reader: " + usbReader.getStatus());
								break;
							case 2:
								mLog.i("USB Reader: " + usbReader.getStatus());
								break;
							case 3:
								mLog.e("USB Reader: " + usbReader.getStatus());
								break;
							case 4: // Invalid track information
								mLog.e("USB Reader: Invalid Track Information. Status" + usbReader.getStatus());
								break;
							case 6: // Unsupported card type
								Toast.makeText(getApplicationContext(), "Card Type Not Supported", Toast.LENGTH_SHORT).show();
								mLog.e("Unsuported RFID Type. " + usbReader.getStatus());
								break;

							default:
								break;
							}
						} catch (Exception e) {
							Log.e("USB Reader", "Failed at " + CardScreen.this.getClass().getSimpleName() + ". Ex: " + e.getMessage());
						}
					}
				});

				// Open The Device again.
				if (usbReader != null) {
					if (usbReader.getReaderName().equals("wintec"))
						usbReader.openDevice();
				}

			}

		};
		usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();
	}


	//UTILS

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
}
