package dcs.mPOS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.class_folder.Card;
import dcs.mPOS.class_folder.HyperPassport;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.dataAdapter.HPAdapter;
import dcs.mPOS.eventListeners.GetCardBalanceListener;
import dcs.mPOS.httpRequest.GetCardAnalyze;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows a card's balances and passports. The card comes in the "cardNumber" extra; with "0" the
 * screen waits for a card on the reader, and any card read later replaces the one shown. Print
 * sends the same text as a balance receipt (PrintActivity type 4).
 */
public class CardAnalyze extends Activity {

	// Loger Instance
	private MLog mLog;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Layout Objects
	private TextView lblInfo;
	private int infoColor;
	private TextView txtCardNro;
	private TextView txtBalance;
	private ListView lstViewPassports;
	private BootstrapButton btnPrint;

	private ArrayList<HyperPassport> lstPassports;
	private HPAdapter mAdapter;
	// Text sent to the printer
	private String printText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.card_analyze_layout);
		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);
		// Create Logger
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

		// Set Layout Objects
		lblInfo = (TextView) findViewById(R.id.lbl_cardAnalyze_info);
		infoColor = lblInfo.getCurrentTextColor();
		txtCardNro = (TextView) findViewById(R.id.txt_cardAnalyze_cardNro);
		txtBalance = (TextView) findViewById(R.id.txt_cardAnalyze_balance);
		lstViewPassports = (ListView) findViewById(R.id.list_cardAnalyze_passports);
		btnPrint = (BootstrapButton) findViewById(R.id.btnCardAnalyzePrint);

		lstPassports = new ArrayList<HyperPassport>();
		mAdapter = new HPAdapter(this, lstPassports);
		lstViewPassports.setAdapter(mAdapter);

		String cardNro = getIntent().getStringExtra("cardNumber");
		if (cardNro == null || cardNro.equals("0")) {
			lblInfo.setText(DcsSacoaUtils.getResourceString("label_swipe_card", this));
		} else {
			analyzeCard(cardNro);
		}
	}

	@Override
	protected void onResume() {
		try {
			initReader();
		} catch (Exception e) {
			lblInfo.setTextColor(Color.RED);
			lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", this));
			mLog.e("(Card Analyze) Unexpected Error Starting USB Reader: " + e.getMessage());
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
				mLog.d("Balance Receipt Printed Successfully");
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
			tkInfo.typeID = 4;
			tkInfo.aux = printText;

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

	private void analyzeCard(String cardNro) {
		mLog.d("Analyze Card: " + cardNro);
		btnPrint.setEnabled(false);
		lblInfo.setTextColor(infoColor);
		lblInfo.setText(DcsSacoaUtils.getResourceString("please_wait", this));

		GetCardAnalyze getCardAnalyze = new GetCardAnalyze(cardNro);
		getCardAnalyze.setGetProductsListener(new GetCardBalanceListener() {

			@Override
			public void onCardBalanceArrive(Card mCard, Boolean success, String message) {
				if (success) {
					showCard(mCard);
				} else {
					mLog.e("Card Analyze Failed: " + message);
					lblInfo.setTextColor(Color.RED);
					lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
				}
			}
		});
		getCardAnalyze.execute();
	}

	private void showCard(Card mCard) {
		String balance = "";
		balance += DcsSacoaUtils.getResourceString("lblCredits", this) + "       " + PosConfig.MONEY_FORMAT.format(mCard.credits) + "\r\n";
		balance += DcsSacoaUtils.getResourceString("lblBonus", this) + "       " + PosConfig.MONEY_FORMAT.format(mCard.bonus) + "\r\n";
		balance += DcsSacoaUtils.getResourceString("lblCourtesy", this) + "       " + PosConfig.MONEY_FORMAT.format(mCard.courtesy) + "\r\n";
		balance += DcsSacoaUtils.getResourceString("lblTickets", this) + "       " + PosConfig.MONEY_FORMAT.format(mCard.tickets) + "\r\n";
		balance += DcsSacoaUtils.getResourceString("lblMinutes", this) + "       " + mCard.minutes.intValue() + "\r\n";

		lblInfo.setText("");
		txtCardNro.setText("# " + mCard.cardNro);
		txtBalance.setText(balance);

		lstPassports.clear();
		lstPassports.addAll(mCard.passports);
		mAdapter.notifyDataSetChanged();

		// Receipt: card, balances, one line per passport, then the date.
		printText = "# " + mCard.cardNro + "\r\n\r\n" + balance + "\r\n";
		for (HyperPassport hp : mCard.passports) {
			printText += hp.qty + "  " + hp.name + "\r\n";
		}
		printText += "\r\n" + DcsSacoaUtils.getResourceString("printer_date", this) + "  "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\r\n \r\n";

		btnPrint.setEnabled(true);
		mLog.d("Card Analyze Completed, Card: " + mCard.cardNro);
	}


	/**
	 * Starts the USB card reader; each valid card read is analyzed.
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
									analyzeCard(usbReader.getTrack1());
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
							Log.e("USB Reader", "Failed at CardAnalyze. Ex: " + e.getMessage());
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
