/*
 * Shows a dialog for manual card entry and reports the outcome to the delegate. It builds two
 * numeric fields (card number up to 19 digits, expiry MMYY up to 4). Process builds an approved
 * TransactionResponse with a fixed "Visa" card type from the typed values without sending
 * anything. Cancel reports a response marked cancelled. Both results reach the delegate through
 * transactionCompleted from the dialog's click handlers.
 */
package com.dsi.client.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardEntry {
	ITransactionDelegate delegate;
	private Context context;

	public CardEntry(ITransactionDelegate delegate, Context c) {
		this.delegate = delegate;
		this.context = c;
	}

	/**
	 * Returns as soon as the dialog is shown; the result arrives later through the delegate.
	 */
	public void runTransaction(double transactionAmount, String merchantID) {

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		
		final EditText text = new EditText(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(params);
		// Numeric keyboard with suggestions turned off.
		text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
		text.setHint("Card Number");
		mainLayout.addView(text);

		final EditText text1 = new EditText(context);
		// The same LayoutParams object is shared by both fields.
		text1.setLayoutParams(params);
		text1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		text1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		text1.setHint("Expiration Date (MMYY)");
		mainLayout.addView(text1);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mainLayout);
		
		builder.setTitle("Enter Card Info");
		builder.setPositiveButton("Process",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// The typed text is passed on unchecked, so empty fields give empty
						// strings, and the entered number is stored as is in MaskedCardNo.
						String cardNo = text.getText().toString();
						String cardExp = text1.getText().toString();

						// Setup fake response
						TransactionResponse response = new TransactionResponse();
						response.expiry = cardExp;
						response.CardType = "Visa";
						response.Result = "Approved!";
						response.MaskedCardNo = cardNo;
						response.cancelled = false;
						delegate.transactionCompleted(response);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel the transaction.
						TransactionResponse response = new TransactionResponse();
						response.cancelled = true;
						delegate.transactionCompleted(response);

					}
				});

		AlertDialog dialog = builder.create();

		// Only logs whether this runs on the main thread; dialog.show is called either way.
		Looper looper = Looper.getMainLooper();
		boolean flag = looper.getThread() == Thread.currentThread();
		Log.d("MANUAL CE", " main thread? " + flag);

		dialog.show();

	}

}
