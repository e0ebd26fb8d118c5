package dcs.mPOS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ProductDiscount;
import dcs.mPOS.dataAdapter.DiscountsAdapter;
import dcs.mPOS.eventListeners.GetDiscountsListener;
import dcs.mPOS.httpRequest.GetDiscountsForProducts;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

/**
 * Checkout step before payment. Lists the discounts the server offers for the cart, lets the
 * cashier tick them, then opens PaymentActivity with the cart and the ticked ids (comma-separated)
 * and hands its result code back to MainPOS. With no discounts on offer it goes straight to
 * payment.
 */
public class DiscountsActivity extends Activity {

	private MLog mLog;
	private CartList carts;
	private ArrayList<ProductDiscount> lstDiscounts;
	private DiscountsAdapter mAdapter;
	private ListView lstViewDiscounts;
	private TextView lblInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);
		setContentView(R.layout.discounts_layout);

		setRequestedOrientation(PosConfig.ORIENTATION);

		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

		lblInfo = (TextView) findViewById(R.id.lbl_discounts_info);
		lstViewDiscounts = (ListView) findViewById(R.id.list_discounts);

		setupDiscountsList();

		try {
			carts = (CartList) getIntent().getExtras().getSerializable("cart");
			getDiscounts();
		} catch (Exception e) {
			lblInfo.setTextColor(Color.RED);
			lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", this));
			mLog.e("Error Starting Discounts, Empty Cart Intent. " + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns to the sale with the carts kept.
		setResult(902);
		mLog.i("Back Button Pressed, Continue Shopping");
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PaymentActivity's code (901 paid, 902 back, 903 aborted, 904 failed) goes to MainPOS
		// unchanged.
		if (requestCode == 1002) {
			mLog.d("Payment Finished, Result Code: " + resultCode);
			setResult(resultCode);
			finish();
		}
	}

	/**
	 *  Command called when "Payment" Button is pressed, this method is called by On-Click
	 *  Layout Defined Listener
	 * @param v: layout view clicked
	 */
	public void btnPayment(View v) {
		v.setEnabled(false);
		startPayment();
	}

	/**
	 *  Command called when "Cancel" Button is pressed, this method is called by On-Click
	 *  Layout Defined Listener
	 * @param v: layout view clicked
	 */
	public void btnCancel(View v) {
		mLog.d("Discounts Canceled by User, Continue Shopping.");
		setResult(902);
		finish();
	}

	private void getDiscounts() {
		lblInfo.setText(DcsSacoaUtils.getResourceString("please_wait", this));

		GetDiscountsForProducts getDiscounts = new GetDiscountsForProducts(carts);
		getDiscounts.setListener(new GetDiscountsListener() {

			@Override
			public void onDataArrive(String errorMsg, ArrayList<ProductDiscount> discounts) {
				// On failure the sale goes on without discounts.
				if (errorMsg != null) {
					mLog.e("Get Discounts Failed: " + errorMsg);
					lblInfo.setTextColor(Color.RED);
					lblInfo.setText(DcsSacoaUtils.getResourceString("error_CheckLogs", getApplicationContext()));
					return;
				}

				if (discounts.size() == 0) {
					mLog.d("No Discounts for this Cart.");
					startPayment();
					return;
				}

				mLog.d(discounts.size() + " Discounts Found.");
				lblInfo.setText("");
				lstDiscounts.addAll(discounts);
				mAdapter.notifyDataSetChanged();
			}
		});
		getDiscounts.execute();
	}

	private void setupDiscountsList() {
		lstDiscounts = new ArrayList<ProductDiscount>();
		mAdapter = new DiscountsAdapter(this, lstDiscounts);
		lstViewDiscounts.setAdapter(mAdapter);

		// Tapping a discount ticks or unticks it
		lstViewDiscounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				lstDiscounts.get(position).selected = !lstDiscounts.get(position).selected;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void startPayment() {
		// Ticked ids joined with commas, e.g. "11,12"; "" when none.
		String discounts = "";
		for (ProductDiscount discount : lstDiscounts) {
			if (discount.selected) {
				if (!discounts.isEmpty())
					discounts += ",";
				discounts += discount.id;
			}
		}
		mLog.i("Starting Payment, Discounts Applied: " + discounts);

		Intent in = new Intent(this, PaymentActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("cart", carts);
		b.putString("discounts", discounts);
		in.putExtras(b);
		startActivityForResult(in, 1002);
	}
}
