/*
 * Turns a card lookup into the on-screen balances and passport list and into the receipt text kept
 * in printText. requestCard starts an asynchronous GetCardAnalyze request, and its listener calls
 * showCard on success or showError on failure. showCard refills the shared lstPassports list,
 * stores printText and enables Print. fillReceipt only reads printText, so it always prints the
 * last card shown.
 */
package dcs.mPOS;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import dcs.mPOS.class_folder.Card;
import dcs.mPOS.class_folder.HyperPassport;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.dataAdapter.HPAdapter;
import dcs.mPOS.eventListeners.GetCardBalanceListener;
import dcs.mPOS.httpRequest.GetCardAnalyze;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows a card's balances and passports. The card comes in the "cardNumber" extra; with "0" the
 * screen waits for a card on the reader, and any card read later replaces the one shown. Print
 * sends the same text as a balance receipt (PrintActivity type 4).
 */
public class CardAnalyze extends CardScreen {

	// Layout Objects
	private TextView txtBalance;

	/**
	 * This is the list handed to mAdapter in onCreate; showCard clears and refills this same
	 * object and then notifies the adapter.
	 */
	private ArrayList<HyperPassport> lstPassports;
	private HPAdapter mAdapter;
	// Text sent to the printer
	private String printText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// CardScreen's five-argument onCreate runs super.onCreate, sets the layout and binds
		// lblInfo, txtCardNro and btnPrint, so the lookups below must come after it.
		onCreate(savedInstanceState, R.layout.card_analyze_layout, R.id.lbl_cardAnalyze_info, R.id.txt_cardAnalyze_cardNro, R.id.btnCardAnalyzePrint);
		txtBalance = (TextView) findViewById(R.id.txt_cardAnalyze_balance);

		lstPassports = new ArrayList<HyperPassport>();
		mAdapter = new HPAdapter(this, lstPassports);
		((ListView) findViewById(R.id.list_cardAnalyze_passports)).setAdapter(mAdapter);

		// Runs last, once the adapter exists, because a given card starts a request whose result
		// fills the list.
		loadGivenCard();
	}

	@Override
	protected void requestCard(String cardNro) {
		mLog.d("Analyze Card: " + cardNro);

		GetCardAnalyze getCardAnalyze = new GetCardAnalyze(cardNro);
		getCardAnalyze.setGetProductsListener(new GetCardBalanceListener() {

			@Override
			public void onCardBalanceArrive(Card mCard, Boolean success, String message) {
				if (success) {
					showCard(mCard);
				} else {
					showError("Card Analyze Failed: " + message);
				}
			}
		});
		getCardAnalyze.execute();
	}

	@Override
	protected void fillReceipt(ReceiptInfo tkInfo) {
		tkInfo.typeID = 4;
		// printText stays null until showCard has run for some card.
		tkInfo.aux = printText;
	}

	private void showCard(Card mCard) {
		String balance = "";
		// Each line is label, seven spaces, formatted value and CRLF; minutes uses intValue, so a
		// fractional 12.7 prints as 12.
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
			// For example, qty 2 and name "Pass" give "2  Pass".
			printText += hp.qty + "  " + hp.name + "\r\n";
		}
		printText += "\r\n" + DcsSacoaUtils.getResourceString("printer_date", this) + "  "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\r\n \r\n";

		btnPrint.setEnabled(true);
		mLog.d("Card Analyze Completed, Card: " + mCard.cardNro);
	}
}
