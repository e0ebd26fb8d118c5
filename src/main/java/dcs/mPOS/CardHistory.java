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

import dcs.mPOS.class_folder.CardHistoryRow;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.dataAdapter.CardHistoryAdapter;
import dcs.mPOS.eventListeners.GetCardHistoryListener;
import dcs.mPOS.httpRequest.GetCardHistory;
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
 * Lists a card's history. The card comes in the "cardNumber" extra; with "0" the screen waits for a
 * card on the reader, and any card read later replaces the one shown. Print sends the listed rows
 * as a history receipt (PrintActivity type 5).
 */
public class CardHistory extends Activity {

	// Loger Instance
	private MLog mLog;
	// USB Card Reader reference
	private iReaderUSB usbReader;
	// Layout Objects
	private TextView lblInfo;
	private int infoColor;
	private TextView txtCardNro;
	private ListView lstViewHistory;
	private BootstrapButton btnPrint;

	private CardHistoryAdapter mAdapter;
	private String cardNro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.card_history_layout);
		//Set Orientation
		setRequestedOrientation(PosConfig.ORIENTATION);
		// Create Logger
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

		// Set Layout Objects
		lblInfo = (TextView) findViewById(R.id.lbl_cardHistory_info);
		infoColor = lblInfo.getCurrentTextColor();
		txtCardNro = (TextView) findViewById(R.id.txt_cardHistory_cardNro);
		lstViewHistory = (ListView) findViewById(R.id.list_cardHistory);
		btnPrint = (BootstrapButton) findViewById(R.id.btnCardHistoryPrint);

		mAdapter = new CardHistoryAdapter(this, new ArrayList<CardHistoryRow>());
		lstViewHistory.setAdapter(mAdapter);

		String card = getIntent().getStringExtra("cardNumber");
		if (card == null || card.equals("0")) {
			lblInfo.setText(DcsSacoaUtils.getResourceString("label_swipe_card", this));
		} else {
			getCardHistory(card);
		}
	}

	@Override
	protected void onResume() {
		try {
			initReader();
		} catch (Exception e) {
			lblInfo.setTextColor(Color.RED);
			lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", this));
			mLog.e("(Card History) Unexpected Error Starting USB Reader: " + e.getMessage());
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
				mLog.d("History Receipt Printed Successfully");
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

			// Receipt: card, one line per history row, then the date.
			String printText = "# " + cardNro + "\r\n\r\n";
			for (CardHistoryRow row : mAdapter.getList()) {
				printText += row.getDateTime() + "  " + row.getEntity() + "  " + row.getDescription() + "\r\n";
				printText += "     " + ("null".equals(row.getCounter()) ? "" : row.getCounter()) + "  " + row.getAmount() + "\r\n";
			}
			printText += "\r\n" + DcsSacoaUtils.getResourceString("printer_date", this) + "  "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\r\n \r\n";

			ReceiptInfo tkInfo = new ReceiptInfo();
			tkInfo.typeID = 5;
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

	private void getCardHistory(final String card) {
		mLog.d("Get Card History: " + card);
		btnPrint.setEnabled(false);
		lblInfo.setTextColor(infoColor);
		lblInfo.setText(DcsSacoaUtils.getResourceString("please_wait", this));

		GetCardHistory getHistory = new GetCardHistory(card);
		getHistory.setGetProductsListener(new GetCardHistoryListener() {

			@Override
			public void onCardHistoryArrive(ArrayList<CardHistoryRow> list, Boolean success, String message) {
				if (success) {
					cardNro = card;
					lblInfo.setText("");
					txtCardNro.setText("# " + card);
					mAdapter.getList().clear();
					mAdapter.getList().addAll(list);
					mAdapter.notifyDataSetChanged();
					btnPrint.setEnabled(true);
					mLog.d("Card History Completed, Card: " + card + " Rows: " + list.size());
				} else {
					mLog.e("Card History Failed: " + message);
					lblInfo.setTextColor(Color.RED);
					lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
				}
			}
		});
		getHistory.execute();
	}


	/**
	 * Starts the USB card reader; the history of each valid card read is loaded.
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
									getCardHistory(usbReader.getTrack1());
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
							Log.e("USB Reader", "Failed at CardHistory. Ex: " + e.getMessage());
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
