package dcs.mPOS;

import android.os.Bundle;
import android.widget.ListView;

import dcs.mPOS.class_folder.CardHistoryRow;
import dcs.mPOS.dataAdapter.CardHistoryAdapter;
import dcs.mPOS.eventListeners.GetCardHistoryListener;
import dcs.mPOS.httpRequest.GetCardHistory;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists a card's history. The card comes in the "cardNumber" extra; with "0" the screen waits for a
 * card on the reader, and any card read later replaces the one shown. Print sends the listed rows
 * as a history receipt (PrintActivity type 5).
 */
public class CardHistory extends CardScreen {

	private CardHistoryAdapter mAdapter;
	private String cardNro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.card_history_layout, R.id.lbl_cardHistory_info, R.id.txt_cardHistory_cardNro, R.id.btnCardHistoryPrint);
		mAdapter = new CardHistoryAdapter(this, new ArrayList<CardHistoryRow>());
		((ListView) findViewById(R.id.list_cardHistory)).setAdapter(mAdapter);

		loadGivenCard();
	}

	@Override
	protected void requestCard(final String card) {
		mLog.d("Get Card History: " + card);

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
					showError("Card History Failed: " + message);
				}
			}
		});
		getHistory.execute();
	}

	@Override
	protected void fillReceipt(ReceiptInfo tkInfo) {
		// Receipt: card, one line per history row, then the date.
		String printText = "# " + cardNro + "\r\n\r\n";
		for (CardHistoryRow row : mAdapter.getList()) {
			printText += row.getDateTime() + "  " + row.getEntity() + "  " + row.getDescription() + "\r\n";
			printText += "     " + ("null".equals(row.getCounter()) ? "" : row.getCounter()) + "  " + row.getAmount() + "\r\n";
		}
		printText += "\r\n" + DcsSacoaUtils.getResourceString("printer_date", this) + "  "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\r\n \r\n";

		tkInfo.typeID = 5;
		tkInfo.aux = printText;
	}
}
