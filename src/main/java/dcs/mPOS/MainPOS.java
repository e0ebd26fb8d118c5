/*
 * Runs the main point-of-sale screen, which holds a product grid split into pages, a grid of
 * special functions, and an expandable list of carts, one group per cart. Product and function
 * taps may first pass a RequestOverride authorization. They then go through card checks and an
 * optional RequestQty dialog before addItemtoCart puts the item in the active cart and refreshes
 * the list and the animated total. Swiped cards arrive through the SingletonReader listener, are
 * checked by an async GetCardStatus call and are added as carts by addCard. Checkout starts
 * DiscountsActivity with request 1002, and function activities start with 1004; onActivityResult
 * clears the carts or adds a returned product. The reader listener is removed whenever a dialog or
 * another activity takes over, and onResumeFragments or the override callback re-registers it.
 */
package dcs.mPOS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.hanks.htextview.evaporate.EvaporateTextView;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.Customer;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.ProductsPagesSet;
import dcs.mPOS.dataAdapter.CartsAdapter;
import dcs.mPOS.dataAdapter.FunctionAdapter;
import dcs.mPOS.dataAdapter.ProductAdapter;
import dcs.mPOS.eventListeners.GetCardStatusListener;
import dcs.mPOS.eventListeners.GetCustomerInfoListener;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.eventListeners.RequestQtyListener;
import dcs.mPOS.fragments.RequestOverride;
import dcs.mPOS.fragments.RequestQty;
import dcs.mPOS.functions.CAS_Play;
import dcs.mPOS.functions.CRMModule;
import dcs.mPOS.functions.CashPullActivity;
import dcs.mPOS.functions.ConsolidateActivity;
import dcs.mPOS.functions.ControlAccessSystem;
import dcs.mPOS.functions.CounterBalanceActivity;
import dcs.mPOS.functions.GamePlay;
import dcs.mPOS.functions.OPBModule;
import dcs.mPOS.functions.PayOutActivity;
import dcs.mPOS.functions.RoamingActivity;
import dcs.mPOS.functions.TransferActivity;
import dcs.mPOS.functions.ZeroCardsActivity;
import dcs.mPOS.httpRequest.GetCardStatus;
import dcs.mPOS.httpRequest.GetCustomerInfo;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;
import java.util.Date;

public class MainPOS extends FragmentActivity {

	private MLog mLog;
	private CartsAdapter adapterList;
	private GridView gridProductsview;
	private GridView gridFunctionsView;

	private EvaporateTextView lblTotal;
	/**
	 * Static, so it outlives this instance; replaced from the "pageSet" extra in each onCreate,
	 * and its cardSell product is handed to the CartList and used by addCard logging.
	 */
	public static ProductsPagesSet pageSet;
	/**
	 * Products of the page currently shown; grid positions index straight into this list, so it
	 * must only change together with the grid adapter, as setupProductsGrid does.
	 */
	public static ArrayList<Product> lstProducts_Main;
	/**
	 * Function buttons from the "jsonFunctionList" extra; functions-grid positions index into it.
	 */
	public static ArrayList<Function> lstFunctions;
	/**
	 * Carts of the current sale; CartsAdapter reads it directly, so every change here is followed
	 * by adapterList.notifyDataSetChanged() and usually updateTotal().
	 */
	public CartList lstCarts;
	/**
	 * Lets anonymous listeners reach the activity, where "this" would mean the listener itself.
	 */
	private Activity _this;
	private LinearLayout menuLayout;
	private LinearLayout cartLayout;
	private LinearLayout includeMenuLayout;
	private LinearLayout cartLinerLayout;
	private BootstrapButton btnMenu;
	/**
	 * Return mode: set by function 8, consumed and reset by the next product added, and also reset
	 * in onCreate and onResume.
	 */
	private Boolean returnSelected;

	private MediaPlayer mediaPlayer;
	/**
	 * Wait dialog for the card status lookup; rebuilt in every onResume and dismissed in onStop,
	 * so isCardValid depends on onResume having run first.
	 */
	private ProgressDialog pDialog;

	/**
	 * Shared reader from SingletonReader, assigned in initReader; stays null until the first
	 * initReader call, which every reader use below checks for.
	 */
	private iReaderUSB usbReader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_this = this;
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The language is switched before the layout is inflated, so the views pick up the
		// configured locale's strings.
		DcsSacoaUtils.changeLanguage(getApplicationContext(), 
				PosConfig.Language);
		setContentView(R.layout.main_pos_layout);

		// The orientation is requested only when it differs from the configured one.
		if (DcsSacoaUtils.getScreenOrientation(this) != PosConfig.ORIENTATION)
			this.setRequestedOrientation(PosConfig.ORIENTATION);
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL,
				getClass().getSimpleName());

		tabsSetup();
		try {

			// If there are no extras, getSerializable throws on the null bundle; the error is
			// logged and toasted, and the static pageSet and lstFunctions keep whatever values
			// they already held.
			Bundle b = getIntent().getExtras();
			pageSet = (ProductsPagesSet) b.getSerializable("pageSet");
			lstFunctions = (ArrayList<Function>) b.getSerializable("jsonFunctionList");

		} catch (Exception e) {
			mLog.e("Error Getting Products/Paymode List: " + e.getMessage());
			Toast.makeText(getApplicationContext(),
					"Error Getting Products/Paymode List, please check logs",
					Toast.LENGTH_LONG).show();
		}

		// Needs pageSet to be non-null here, since its cardSell is read directly.
		lstCarts = new CartList(pageSet.cardSell);
		// Order matters: initViews fills gridProductsview, gridFunctionsView and lblTotal, which
		// the three setup calls and updateTotal then use.
		initViews();
		setupListCartGrid();
		setupFunctionsGrid();
		setupProductsPages();


		// Without a logged-in cashier the activity finishes right after all the setup above has
		// already run.
		if (PosConfig.glb_Cashier != null) {

			Toast.makeText(this,
					(DcsSacoaUtils.getResourceString("welcome_Cashier", this))
					+ "  " + PosConfig.glb_Cashier.firstName, Toast.LENGTH_SHORT)
					.show();

			// lstProducts_Main holds only the first page's products here, so the logged count is
			// for page 0.
			mLog.i("All products loaded (" + (MainPOS.lstProducts_Main == null ? 0 : MainPOS.lstProducts_Main.size())
					+ ") . Shift open for: " + PosConfig.glb_Cashier.loginName
					+ "Cashier ID:" + PosConfig.glb_Cashier.id);
		} else {
			finish();
		}

		// Keeps the screen on while the till is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		returnSelected = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cards_options, menu);
		return true;
	}

	/**
	 * Bound from the layout; shows the same cards_options menu as a popup anchored to the button
	 * and hands that view to the analyze or history handler.
	 */
	public void btnCardsOption(final View view) {

		PopupMenu dropDownMenu = new PopupMenu(this, view);
		dropDownMenu.getMenuInflater().inflate(
				R.menu.cards_options,
				dropDownMenu.getMenu()
				);

		dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
				case R.id.analyze:

					btnCardAnalyze(view);
					break;

				case R.id.history:

					btnCardHistory(view);
					break;
				}

				return true;
			}
		}
				);

		dropDownMenu.show();
	}

	@Override
	public void onBackPressed() {
		// A non-empty cart needs confirmation: OK clears the carts and finishes (log off), Cancel
		// only closes the dialog; an empty cart logs off at once.
		if (!lstCarts.isCartListEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(DcsSacoaUtils.getResourceString("clearCart_logoff_confirm",getApplicationContext()));

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					clearScreen();
					Toast.makeText(
							getApplicationContext(),
							"USER LOGOFF", Toast.LENGTH_SHORT)
							.show();
					mLog.i("Back Pressed, Cart Cleared and User LogOff");
					finish();
				}
			});
			builder.setNegativeButton(
					DcsSacoaUtils.getResourceString("lblCancel", getApplicationContext()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(getApplicationContext(),
					"USER LOGOFF", Toast.LENGTH_SHORT)
					.show();
			mLog.i("Back Pressed, Empty Cart, User LogOff");
			clearScreen();
			finish();
		}

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The reader is re-registered each time fragments resume, which undoes the disableReading
		// done in onPause, btnSubmit and the override dialogs.
		initReader();

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// onStop already dismissed and nulled the previous dialog, so each resume starts with a
		// fresh, unshown one.
		setWaitDialog();
		returnSelected = false;

		returnSelected = false;
	}

	@Override
	protected void onStop() {

		// Media player and wait dialog are released and nulled here, so no window or player
		// outlives the stop.
		if (mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (pDialog != null){
			pDialog.dismiss();
			pDialog = null;
		}

		super.onStop();
	}

	@Override
	protected void onPause() {
		// Disable Reader        
		disableReading(); 

		super.onPause();
	}

	private void tabsSetup() {

		Resources res = getResources();
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id must have setup() called before any addTab.
		tabs.setup();

		// Tab 1
		TabHost.TabSpec spec = tabs.newTabSpec("Products");
		spec.setContent(R.id.tab_products);

		spec.setIndicator(
				DcsSacoaUtils.getResourceString("tab_products", this),    
				res.getDrawable(android.R.drawable.alert_dark_frame));

		// Tab index 0 is the products tab; function 8 switches back to it by that index.
		tabs.addTab(spec);
		// Tab 2
		spec = tabs.newTabSpec("Special");
		spec.setContent(R.id.tab_functions);

		spec.setIndicator(
				DcsSacoaUtils.getResourceString("tab_functions", this),     
				res.getDrawable(android.R.drawable.ic_dialog_map));

		tabs.addTab(spec);

		// Set Default Tab
		tabs.setCurrentTab(0);

	}

	/**
	 * Products flagged override open a RequestOverride dialog keyed by the product's
	 * securityActionId (under "productId"); only a true result goes on to onProductSelected with
	 * the same position and showCalc.
	 */
	public void onProductSelectedSecurity(int position,  Boolean showCalc) {

		if (!(lstProducts_Main.get(position).override)) {

			onProductSelected(position,  showCalc);

		} else { 

			// Final copies so the anonymous result listener can capture them.
			final Boolean  _showCalc = showCalc;
			final int _position = position;
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			Fragment prev = fragMgr.findFragmentByTag("RequestOverride");
			RequestOverride override = new RequestOverride();
			Bundle args = new Bundle();

			args.putInt("productId", lstProducts_Main.get(position).securityActionId);

			// Any earlier dialog with the same tag is removed in the same transaction that show()
			// commits, so only one override dialog is up.
			if (prev != null) {
				ft.remove(prev);
			}

			override.setResultListener(new GetResultListener() {

				public void onCommitFinish(String ActionId, Boolean result) {


					if (result){

						onProductSelected(_position,  _showCalc);

						initReader();

					} else {

						mLog.e("Override Failed: " + ActionId);

						Toast.makeText(getApplicationContext(),
								"Authorization Failed", Toast.LENGTH_SHORT)
								.show();

						// After a failed authorization there is a 100 ms pause before the reader
						// is re-enabled; an interrupt only ends the pause early.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {

						}

						initReader();
					}


				}

			});

			override.setArguments(args);

			// The reader is detached while the dialog is open; both branches of the callback
			// re-register it.
			disableReading();

			override.show(ft, "RequestOverride");


		}

	}

	/**
	 * Works on the object returned by cloneProduct, not on the grid's list entry.
	 */
	public void onProductSelected(int position,  Boolean showCalc) {

		final Product selectedProduct = lstProducts_Main.get(position).cloneProduct();

		// Prevent Include Card to an Active Cart
		if (!lstCarts.isCardOnActiveCart()) {
			// With no card on the active cart, a product that includes a card or requires one is
			// refused; cardIncluded is tested first, so its message wins when both flags are set.
			if (selectedProduct.cardIncluded) {
				Toast.makeText(
						this,
						DcsSacoaUtils.getResourceString(
								"toast_product_need_newCard_selected",
								getApplicationContext()), Toast.LENGTH_LONG)
								.show();
				return;
			} else if (selectedProduct.cardRequired) {
				Toast.makeText(
						this,
						DcsSacoaUtils.getResourceString(
								"toast_product_need_card_selected",
								getApplicationContext()), Toast.LENGTH_LONG)
								.show();
				return;
			}
		}

		// Prevent Add Product That Include a New Card
		if (selectedProduct.cardIncluded
				&& !lstCarts.getActive(selectedProduct.cardRequired)
				.getIsCardNew()) {
			// Reached when the product includes a card but the cart picked by
			// getActive(cardRequired) does not hold a new card.
			Toast.makeText(this, DcsSacoaUtils.getResourceString(
					"toast_product_need_newCard", getApplicationContext()),
					Toast.LENGTH_LONG).show();
			return;
		}

		// The quantity dialog opens when the product needs a quantity, or on a long press
		// (showCalc true) of a product that does not include a card; e.g. a plain product tapped
		// adds 1, long-pressed asks first.
		if (selectedProduct.needsQuantity || (showCalc && !selectedProduct.cardIncluded)) {

			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			Fragment prev = fragMgr.findFragmentByTag("requestQty");

			RequestQty getQty = new RequestQty();
			Bundle args = new Bundle();
			if (prev != null) {
				ft.remove(prev);
			}

			String title = DcsSacoaUtils.getResourceString("lblRequestQty",
					getApplicationContext());
			title += ": " + selectedProduct.name;

			args.putString("title", title);

			getQty.setArguments(args);

			getQty.show(ft, "requestQty");
			getQty.setRequestQtyListener(new RequestQtyListener() {

				public void onQtySelected(Double qty) {
					// A quantity of zero or less adds nothing and leaves return mode set; in
					// return mode the quantity is negated, e.g. 3 becomes -3, and return mode
					// ends.
					if (qty > 0) {
						if (!returnSelected) {
							addItemtoCart(selectedProduct, qty, null);
						} else {
							addItemtoCart(selectedProduct, qty * -1, null);
							returnSelected = false;
						}

					}
				}

			});

		} else {

			// Without the dialog the quantity is fixed at 1, or -1 in return mode.
			if (!returnSelected) {

				addItemtoCart(selectedProduct, 1.0, null);

			} else {
				addItemtoCart(selectedProduct, -1.0, null);
				returnSelected = false;
			}

		}

	}

	/**
	 * Same authorization flow as onProductSelectedSecurity, but keyed by the function's
	 * overrideRequired and securityActionId, still under the "productId" argument.
	 */
	public void onFunctionSelectedSecurity(int position) {

		if (!(lstFunctions.get(position).overrideRequired)) {

			onFunctionSelected(position);

		} else { 

			final int _position = position;
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			Fragment prev = fragMgr.findFragmentByTag("RequestOverride");
			RequestOverride override = new RequestOverride();
			Bundle args = new Bundle();

			// Reuses the "productId" key, so RequestOverride reads functions and products the same
			// way.
			args.putInt("productId", lstFunctions.get(position).securityActionId);

			if (prev != null) {
				ft.remove(prev);
			}

			override.setResultListener(new GetResultListener() {

				public void onCommitFinish(String ActionId, Boolean result) {


					if (result){

						onFunctionSelected(_position);

						initReader();

					} else {

						mLog.e("Override Failed: " + ActionId);

						Toast.makeText(getApplicationContext(),
								"Authorization Failed", Toast.LENGTH_SHORT)
								.show();

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {

						}

						initReader();
					}


				}

			});

			override.setArguments(args);

			disableReading();

			override.show(ft, "RequestOverride");


		}

	}

	public void onFunctionSelected(int position) {

		Intent in = null;
		// The chosen Function is passed to every launched activity as the "function" extra in b.
		Function selectedFunc = lstFunctions.get(position);
		Bundle b = new Bundle();
		b.putSerializable("function", selectedFunc);

		mLog.d("Function Selected: " + selectedFunc.name + " Command # "
				+ selectedFunc.id);

		// Ids 1–7, 10 and 15–18 only pick an activity class; 8 and 9 act here; 11–14 share the CRM
		// screen; any other id toasts and launches nothing.
		switch (selectedFunc.id) {
		case 1:

			in = new Intent(this, TransferActivity.class);

			break;
		case 2:

			in = new Intent(this, ConsolidateActivity.class);

			break;
		case 3:

			in = new Intent(this, RoamingActivity.class);

			break;
		case 4:

			in = new Intent(this, ZeroCardsActivity.class);

			break;
		case 5:

			in = new Intent(this, CashPullActivity.class);

			break;
		case 6:

			in = new Intent(this, PayOutActivity.class);

			break;
		case 7:

			in = new Intent(this, CounterBalanceActivity.class);

			break;
		case 8:

			// Return mode: the next product selected is added with negative quantity
			returnSelected = true;
			// Switches to the products tab so the next tap is the product to return.
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setCurrentTab(0);
			break;
		case 9:

			// Print Receipt Only

			if (!PosConfig.PRITNER_ENABLED) {
				Toast.makeText(getApplicationContext(), "Printer Disabled",
						Toast.LENGTH_LONG).show();
				break;
			}

			// typeID 3 is set on the ReceiptInfo passed to PrintActivity as "ticketInfo", which
			// then starts below with request code 1004 like the other functions.
			try {
				ReceiptInfo tkHeader = new ReceiptInfo();
				tkHeader.typeID = 3;

				Toast.makeText(
						getApplicationContext(),
						DcsSacoaUtils.getResourceString("printing",
								getApplicationContext()), Toast.LENGTH_LONG)
								.show();
				in = new Intent(this, PrintActivity.class);
				in.putExtra("ticketInfo", tkHeader);
				
				// The reader name is compared ignoring case; on a match the reader is paused and
				// its device closed before printing.
				if (usbReader != null && "Wintec".equalsIgnoreCase(usbReader.getReaderName())) {
					// Disable Reader
					SingletonReader.pauseReader();	
					usbReader.closeDevice();
				}

			} catch (Exception e) {
				mLog.e("Error Creating Order Json" + e.getMessage());
				Toast.makeText(getApplicationContext(),
						"Printing Receipt Failed.", Toast.LENGTH_LONG).show();
			}
			break;
		case 10:
			
			// Control Access			
			in = new Intent(this, ControlAccessSystem.class);
			break;
		// Ids 11–14 all open CRMModule; "cardNumber" is null when getActiveCartIndex() returns -1,
		// otherwise the active cart's card number.
		case 11:
		case 12:
		case 13:
		case 14:
			// CRM Screen					
			if (lstCarts.getActiveCartIndex() == -1){
				b.putString("cardNumber", null);
			} else {
				b.putString("cardNumber", lstCarts.getCart(lstCarts.getActiveCartIndex()).getCardNumber());
			}

			in = new Intent(this, CRMModule.class);
			break;
		case 15:

			// GamePlay					
			in = new Intent(this, GamePlay.class);
			break;
		case 16:

			// OPB's functions					
			in = new Intent(this, OPBModule.class);
			break;
		case 17:

			// CAS Game Play				
			in = new Intent(this, CAS_Play.class);
			break;
		case 18:

			// Refund Voucher, returned as a negative-price product (901)
			in = new Intent(this, dcs.mPOS.functions.RefundVoucher.class);
			break;
		// Leaves in null, so nothing starts and the menu is not toggled.
		default:
			Toast.makeText(this, "Unknown Function Command ID",
					Toast.LENGTH_LONG).show();

		}

		// Only a launched activity toggles the menu; return mode and a disabled printer leave in
		// null. btnToggleMenu flips the current state rather than forcing one.
		if (in != null) {

			in.putExtras(b);
			startActivityForResult(in, 1004);
			btnToggleMenu(null);
		}

	}

	/**
	 * Quantity may only be edited for products that do not include a card and carry no external
	 * payment; e.g. a card-included product returns false before externalPayment is even read.
	 */
	public boolean allowQtyChanges(Product prod) {

		if (prod.cardIncluded)
			return false;

		return (prod.externalPayment == null);
	}

	public void onCartItemSelected(final int cartIndex, final int itemIndex) {

		// The item is looked up by cart group and child index, the same pair the child-click
		// listener supplies.
		final Product objProduct = lstCarts.getProduct(cartIndex, itemIndex);
		if (allowQtyChanges(objProduct)) {

			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			Bundle args = new Bundle();
			Fragment prev = fragMgr.findFragmentByTag("requestQty");
			if (prev != null) {
				ft.remove(prev);
			}

			RequestQty getQty = new RequestQty();
			String title = objProduct.name + "  -  ";
			title += DcsSacoaUtils.getResourceString("requestqy_CurrentAmt",
					this) + "   ";
			title += objProduct.qty;

			args.putString("title", title);
			args.putString(
					"newAmt",
					DcsSacoaUtils.getResourceString("requestqy_NewAmt", this));

			getQty.setArguments(args);
			getQty.show(ft, "requestQty");

			// Unlike the add path, whatever quantity the dialog reports, zero or negative
			// included, goes straight to changeQty.
			getQty.setRequestQtyListener(new RequestQtyListener() {

				public void onQtySelected(Double qty) {
					changeProductQty(cartIndex, objProduct, qty);
				}

			});

		}
	}

	public void changeProductQty(int cartIndex, Product product, double qty) {
		// The cart applies the change; the list is refreshed and the label shows the total over
		// all carts from lstCarts.getTotal().
		lstCarts.getCart(cartIndex).changeQty(product, qty);
		adapterList.notifyDataSetChanged();
		lblTotal.animateText(PosConfig.CURRENCY_SYMBOL + " "
				+ PosConfig.MONEY_FORMAT.format(lstCarts.getTotal()));
		mLog.d("Product Qty Updated. Name: " + product.name + " ID: "
				+ product.id + " New Qty: " + qty + " CartIndex: " + cartIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1001 is a print result, 1002 comes from checkout (btnSubmit) and 1004
		// from function activities (onFunctionSelected).
		switch (requestCode) {
		case 1001:

			if (resultCode == Activity.RESULT_OK) {
				mLog.i("Receipt Ticket Printed Successfully");
			} else {
				mLog.i("Receipt Ticket Printed Failed. Result Code: "
						+ resultCode);
				Toast.makeText(this, "Printer Failed " + resultCode,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 1002:
			// Checkout result codes: 901 finishes the sale and 903 aborts it, and both clear the
			// carts. 902 and 904 (commit refused) keep the carts so shopping can go on.
			switch (resultCode) {
			case 901:
				mLog.i("Transaction Completed.");
				clearScreen();
				break;
			case 902:
				mLog.i("Commit Canceled, Continue Shopping");
				break;
			case 903:
				mLog.i("Commit Canceled, Transaction Aborted");
				clearScreen();
				break;
			case 904:
				// The commit was refused and the sale voided; the carts stay to be mended.
				mLog.e("Commit Failed, Transaction Voided");
				break;
			}

			break;

		// Function result 901 carries a "product" extra; 902 and 903 only log, and any other code,
		// RESULT_CANCELED included, is ignored.
		case 1004:
			switch (resultCode) {
			case 901:
				if (data != null) {
					// getExtras() is read without a null check once data is non-null.
					Product prod = (Product) data.getExtras().getSerializable(
							"product");
					// Update The Product Start Time
					prod.addedToCardDate = new Date();
					// Resetting addedToCardDate starts the product's payment timeout window used
					// by validExternalPayment; the empty card number makes addItemtoCart skip
					// setCardNumber.
					addItemtoCart(prod, prod.qty, "");
				}
				break;
			case 902:
				mLog.i("CAS Selection Canceled, Transaction Aborted");
				break;
			case 903:
				mLog.i("CAS Selection Aborted (Back Button), Transaction Aborted");
				break;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Confirmation is only asked when a cart holds something; otherwise the screen clears at once.
	 */
	public void btnClear(View v) {

		if (!lstCarts.isCartListEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(DcsSacoaUtils.getResourceString("clear",
					getApplicationContext()));
			builder.setMessage(DcsSacoaUtils.getResourceString(
					"clearCart_confirm", getApplicationContext()));

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					clearScreen();
				}
			});
			builder.setNegativeButton(
					DcsSacoaUtils.getResourceString("lblCancel", getApplicationContext()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			clearScreen();
		}

	}

	public void btnToggleMenu(View v) {

		// Heights of 0 with weights let the parent layout split space by weight: expanded gives
		// menu 0.85 and cart 0.25, collapsed gives 0.10 and 0.9.
		LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		LinearLayout.LayoutParams menuLayoutParamsCart = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		// Any exception while resizing is swallowed and leaves the layout as it was; v is unused,
		// so callers may pass null.
		try {

			// The menu include and the cart list swap visibility, so only one of them shows at a
			// time.
			if (includeMenuLayout.getVisibility() == View.GONE) {
				btnMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_up, 0);

				btnMenu.setText(DcsSacoaUtils.getResourceString("btn_Hide_Menu",
						this));

				menuLayoutParams.weight = 0.85f;
				menuLayoutParamsCart.weight = 0.25f;

				includeMenuLayout.setVisibility(View.VISIBLE);
				cartLinerLayout.setVisibility(View.GONE);

			} else { // Shrink Menu

				btnMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_down, 0);

				btnMenu.setText(DcsSacoaUtils.getResourceString("btn_Show_Menu",
						this));

				menuLayoutParams.weight = 0.10f;
				menuLayoutParamsCart.weight = 0.9f;

				includeMenuLayout.setVisibility(View.GONE);
				cartLinerLayout.setVisibility(View.VISIBLE);

			}

			menuLayout.setLayoutParams(menuLayoutParams);
			cartLayout.setLayoutParams(menuLayoutParamsCart);

		} catch (Exception e) {

		}

	}

	public void btnSubmit(View v) {


		// Checkout is blocked when any external-payment product has passed its timeout; a warning
		// dialog is shown instead.
		if (!validExternalPayment()) {
			mLog.w("Can not checkout due External Payment Restrictions");
			showMsg("error_CAS_payment_timeout");
			return;
		}

		Intent in = new Intent(this, DiscountsActivity.class);
		Bundle b = new Bundle();

		mLog.i("Discounts/Checkout Process Begins");
		// The whole CartList goes to DiscountsActivity as the serializable "cart" extra; its
		// result comes back under request 1002.
		b.putSerializable("cart", lstCarts);
		in.putExtras(b);
		// The reader stays detached during checkout until onResumeFragments runs again.
		disableReading();

		startActivityForResult(in, 1002);

	}

	public void btnCardAnalyze(View v) {

		Intent in = new Intent(this, CardAnalyze.class);
		v.refreshDrawableState();

		// With no card on the active cart, the string "0" is sent as the card number.
		if (lstCarts.isCardOnActiveCart()) {
			in.putExtra("cardNumber",
					lstCarts.getCart(lstCarts.getActiveCartIndex())
					.getCardNumber());
			mLog.i("Check Card Balance with Card: "
					+ lstCarts.getCart(lstCarts.getActiveCartIndex())
					.getCardNumber());
		} else {

			// Send Default "0" value for Card Number
			in.putExtra("cardNumber", "0");
			mLog.i("Check Card Balance with No Selected Card");
		}

		startActivity(in);
	}

	public void btnCardHistory(View v) {

		v.refreshDrawableState();
		Intent in = new Intent(this, CardHistory.class);
		if (lstCarts.isCardOnActiveCart()) {
			in.putExtra("cardNumber",
					lstCarts.getCart(lstCarts.getActiveCartIndex())
					.getCardNumber());
			mLog.i("Check Card History with Card: "
					+ lstCarts.getCart(lstCarts.getActiveCartIndex())
					.getCardNumber());
		} else {

			// Send Default "0" value for Card Number
			in.putExtra("cardNumber", "0");
			mLog.i("Check Card Balance with No Selected Card");
		}

		startActivity(in);
	}

	private boolean validExternalPayment() {

		// Validate Cards
		int len = lstCarts.getAllCarts().size();
		// Every item of every cart is checked; empty carts, products without externalPayment, and
		// products without addedToCardDate all pass, so an empty sale returns true.
		for (int x = 0; x < len; x++) {

			// Validate All Products
			int len1 = lstCarts.getCart(x).getItems().size();
			for (int i = 0; i < len1; i++) {

				// Validate Only External Payment Products
				if (lstCarts.getCart(x).getItems().get(i).externalPayment != null) {

					// Check If the product has been added to the Cart
					if (lstCarts.getCart(x).getItems().get(i).addedToCardDate != null) { 

						// Calculate the Elapsed time
						Date now = new Date();
						// Both Date values are in milliseconds, so PAYMENT_TIMEOUT is compared as
						// milliseconds; e.g. a 60000 timeout and an item added 90 s ago gives
						// 90000 > 60000 and returns false.
						long elapsedTime = now.getTime()
								- lstCarts.getCart(x).getItems().get(i).addedToCardDate
								.getTime();

						if (elapsedTime > PosConfig.PAYMENT_TIMEOUT) 
							return false;
					}

				}
			}
		}
		return true;
	}

	private void showMsg(String msg) {

		// msg is a string resource key resolved by getResourceString; any failure building the
		// dialog is only logged.
		try {

			// Show the error message

			new AlertDialog.Builder
			(this, android.R.style.Theme)
			.setTitle("Warning")
			.setMessage(DcsSacoaUtils.getResourceString(msg, this))
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}
					)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} catch (Exception ex) {
			Log.e("Dialogg ", "aaa " + ex.getMessage());

		}

	}

	// ************** USB Reader Functions ************** |

	// Disable USB Reader
	private void disableReading() {
		// Does nothing before the first initReader, when usbReader is still null; errors are
		// logged only once mLog exists.
		try {
			if (usbReader != null) {
				usbReader.removeListener();
				mLog.d("USB Reader Disabled");
			}

		} catch (Exception ex) {
			if (mLog != null)
				mLog.e("disableReading Ex: " + ex.getMessage());
		}
	}

	public void initReader() {

		// A new listener is built on every call and handed to SingletonReader.getInstance, which
		// returns the reader later used through usbReader.
		CardDataEventListener mListener = new CardDataEventListener() {

			@Override
			public void onDataChange(final int result) {
				// Reader callbacks may come off the UI thread, so toasts and card handling are
				// posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {

						try {

							switch (result) {

							// Result 0 is a good read: track 1 is sent to isCardValid; results 1–4
							// only log the status, 6 toasts an unsupported card, and any other
							// value is ignored.
							case 0:

								// Valid card read
								if(usbReader != null){
									mLog.d("USB Reader: Valid Track1 Card: "
											+ usbReader.getTrack1());

									isCardValid(usbReader.getTrack1());
								}

								break;
							case 1:

								if(usbReader != null)
									mLog.i("USB Reader: "
											+ usbReader.getStatus());

								break;
							case 2:

								if(usbReader != null)
									mLog.i("USB Reader: "
											+ usbReader.getStatus());

								break;
							case 3:

								if(usbReader != null)
									mLog.e("USB Reader: " + usbReader.getStatus());

								break;
							case 4:

								if(usbReader != null)
									mLog.e("USB Reader: Invalid Track Information. Status"
											+ usbReader.getStatus());

								break;
							case 6:

								Toast.makeText(getApplicationContext(),
										"Card Type Not Supported",
										Toast.LENGTH_SHORT).show();

								mLog.e("Unsuported RFID Type. "
										+ usbReader.getStatus());
								break;

							default:
								break;
							}

						} catch (Exception e) {
							mLog.e("USB Reader. E: " + e.getMessage());
						}
					}
				});

				// Runs on the callback's own thread after posting, on each callback: a reader
				// named exactly "wintec" that is not paused has its device reopened.
				if (usbReader != null && usbReader.getReaderName().equals("wintec") && !SingletonReader.isPaused()) {

					usbReader.openDevice();

				} 

			}
		};

		// startReader follows getInstance, so the reader starts with the listener just built.
		usbReader = SingletonReader.getInstance(this, PosConfig.USB_READER_NAME, mListener);
		SingletonReader.startReader();

	}

	public void addItemtoCart(Product mProduct, Double qty, String cardNumber) {
		// getActive(cardRequired) picks the target cart; a false from addItems, or any exception,
		// only logs and toasts, leaving the carts unchanged.
		try {
			// Add Product to Cart
			if (lstCarts.getActive(mProduct.cardRequired).addItems(mProduct,
					qty, cardNumber)) {
				// The cart takes the card number only for the default card-sell product with a
				// non-empty number; product taps pass null and function results pass "", so
				// neither sets it.
				if (mProduct.isDefaultCardSellProduct && cardNumber != null
						&& !(cardNumber.isEmpty())) {
					lstCarts.getActive(mProduct.cardRequired).setCardNumber(
							cardNumber);
				}

				adapterList.notifyDataSetChanged();
				updateTotal();

				mLog.d("Product Added. Name: " + mProduct.name + " ID: "
						+ mProduct.id + " Qty: " + qty);

			} else {
				mLog.e("Error Adding Product. Name: " + mProduct.name + " ID: "
						+ mProduct.id + " Qty: " + qty);
				Toast.makeText(
						getApplicationContext(),
						"Can Not Add Product to Cart. Product: " + mProduct.name
						+ " ID: " + mProduct.id + " Qty: " + qty,
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			mLog.e("Exception Adding Product to Cart. Prod:" + mProduct
					+ " Qty:" + qty + " Ex: " + e.getMessage());

			Toast.makeText(
					getApplicationContext(),
					"Can Not Add Product to Cart. Product: " + mProduct.name
					+ " ID: " + mProduct.id + " Qty: " + qty,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void isCardValid(String cardNro) {

		final String card = cardNro;

		// Needs pDialog from setWaitDialog; shown before the async call and hidden when the result
		// arrives.
		pDialog.show();
		// The listener is set before execute(), so the result always has a handler.
		GetCardStatus validCard = new GetCardStatus(cardNro);
		validCard.GetCardStatusListener(new GetCardStatusListener() {

			public void onResultArrived(int resultCode, String resultMsg) {


				// Status 1 adds the card as an existing card and 2 adds it to be sold (sellCard
				// true); 3, -1 and any other code only toast and log.
				switch (resultCode) {
				case 1:
					addCard(card, false);
					break;
				case 2:
					addCard(card, true);
					break;
				case 3:
					Toast.makeText(getApplicationContext(),
							"Invalid Card Swiped", Toast.LENGTH_SHORT).show();
					mLog.i("Invalid card Swiped. Card: " + card + " Error: "
							+ resultMsg);
					break;

				case -1:
					Toast.makeText(getApplicationContext(),
							"Error Getting Card Status, Please check Logs",
							Toast.LENGTH_SHORT).show();
					mLog.e("Invalid card Swiped. Card: " + card + " Error: "
							+ resultMsg);
					break;

				default:
					Toast.makeText(getApplicationContext(),
							"Unknown Response From Server, Please check Logs",
							Toast.LENGTH_SHORT).show();
					mLog.e("Invalid card Swiped. Card: " + card
							+ " Result Code: " + resultCode);
					break;

				}

				// hide() keeps the dialog object for the next swipe; it is dismissed only in
				// onStop.
				if (pDialog != null)
					pDialog.hide();

			}
		});

		// Call the Async Call Back Task
		validCard.execute();

	}

	private void clearScreen() {
		// Empties all carts, then refreshes the list and resets the total label.
		lstCarts.emptyCarts();
		adapterList.notifyDataSetChanged();
		updateTotal();
		mLog.i("Screen Cleared.");
	}

	private void initViews() {

		gridProductsview = (GridView) findViewById(R.id.Grid_btn);
		gridFunctionsView = (GridView) findViewById(R.id.grid_functions);
		lblTotal = (EvaporateTextView) findViewById(R.id.lblShowTotal);
		// The total label starts at the currency symbol plus the formatted zero.
		lblTotal.animateText(PosConfig.CURRENCY_SYMBOL + " "
				+ PosConfig.MONEY_FORMAT.format(0));

		menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
		cartLayout = (LinearLayout) findViewById(R.id.layout_cart_include);
		includeMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_include);
		cartLinerLayout = (LinearLayout) findViewById(R.id.cartLinerLayout);

		btnMenu = (BootstrapButton) findViewById(R.id.btnToggleMenu);

	}

	private void setupListCartGrid() {

		ExpandableListView cartGrid = (ExpandableListView) findViewById(R.id.cartlview);

		try {
			// Asigna mapeo de datos
			adapterList = new CartsAdapter(this, lstCarts);
			cartGrid.setAdapter(adapterList);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "KGO: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		// Only a long press on a cart group offers removal of that whole cart after confirmation;
		// long presses on items do nothing.
		cartGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				int itemType = ExpandableListView.getPackedPositionType(id);
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					final int indexToRemove = ExpandableListView
							.getPackedPositionGroup(id);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							_this);
					builder.setTitle("");
					builder.setMessage(DcsSacoaUtils.getResourceString(
							"clearCard_confirm", getApplicationContext())
							+ " "
							+ lstCarts.getCart(indexToRemove).getCardNumber());

					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							mLog.d("Cart Removed, index: " + indexToRemove);

							lstCarts.removeCartIndex(indexToRemove);

							updateTotal();
							adapterList.notifyDataSetChanged();

						}
					});
					builder.setNegativeButton(
							DcsSacoaUtils.getResourceString("lblCancel",
									getApplicationContext()),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
					return false;
				} else
					return false;

			}
		});

		// Tapping a cart makes it the active one; returning true consumes the click, so the group
		// does not expand or collapse.
		cartGrid.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				lstCarts.getCart(groupPosition).getCardNumber();

				lstCarts.setActive(groupPosition);
				adapterList.notifyDataSetChanged();

				lstCarts.getNonCardCartIndex();

				return true;
			}
		});

		// Tapping an item opens its quantity editor, if allowQtyChanges permits.
		cartGrid.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				mLog.d("Cart Item Selected: cartIndex = " + groupPosition
						+ " itemIndex = " + childPosition + " Product="
						+ lstCarts.getProduct(groupPosition, childPosition).name);

				onCartItemSelected(groupPosition, childPosition);

				return false;
			}

		});

	}

	private void updateTotal() {
		// Formats the sum over all carts with MONEY_FORMAT after the currency symbol.
		lblTotal.animateText(PosConfig.CURRENCY_SYMBOL + " "
				+ PosConfig.MONEY_FORMAT.format(lstCarts.getTotal()));
	}

	private void setupProductsPages()
	{
		// With no pages, the products grid gets no adapter or listeners and lstProducts_Main stays
		// as it was.
		if (pageSet == null || pageSet.pages == null || pageSet.pages.size() == 0) {
			mLog.e("Empty Page Set...");
			return;
		}

		// Page 0 is shown first.
		lstProducts_Main = pageSet.pages.get(0).products;
		setupProductsGrid();

		ListView pagesList = (ListView) findViewById(R.id.products_pages_list);
		final SlidingPaneLayout panel = (SlidingPaneLayout) findViewById(R.id.products_sliding_panel);

		pagesList.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, pageSet.getPagesNames()));

		// Picking a page swaps lstProducts_Main and rebuilds the grid before closing the pane, so
		// later grid positions index the new page.
		pagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					lstProducts_Main = pageSet.pages.get(i).products;
					setupProductsGrid();
					panel.closePane();
				}
				catch (Exception e) {

					mLog.e("Error Selecting Product. Ex: " + e);
					Toast.makeText(
							getApplicationContext(),
							DcsSacoaUtils.getResourceString("error_CheckLogs",
									getApplicationContext()), Toast.LENGTH_LONG)
									.show();
				}
			}
		});
	}

	private void setupProductsGrid() {
        

		if (lstProducts_Main != null) {
			// A new adapter is built each call; the listeners below are set again and replace the
			// earlier ones.
			gridProductsview.setAdapter(new ProductAdapter(this,
					lstProducts_Main));
		}

		// A tap passes showCalc false, so a quantity is asked only when the product needs one.
		gridProductsview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {

					onProductSelectedSecurity(position, false);

				} catch (Exception e) {

					mLog.e("Error Selecting Product. Ex: " + e);
					Toast.makeText(
							getApplicationContext(),
							DcsSacoaUtils.getResourceString("error_CheckLogs",
									getApplicationContext()), Toast.LENGTH_LONG)
									.show();
				}
			}
		});

		// A long press passes showCalc true to force the quantity dialog; returning true consumes
		// it, so no tap follows.
		gridProductsview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				try {
                    
					onProductSelectedSecurity(position, true);

				} catch (Exception e) {

					mLog.e("Error Selecting Product. Ex: " + e);
					Toast.makeText(
							getApplicationContext(),
							DcsSacoaUtils.getResourceString("error_CheckLogs",
									getApplicationContext()), Toast.LENGTH_LONG)
									.show();
				}
				return true;
			}
		});
	}

	private void setupFunctionsGrid() {

		if (lstFunctions != null) {
			// With no functions the grid stays empty, but the click listener is still attached.
			gridFunctionsView
			.setAdapter(new FunctionAdapter(this, lstFunctions));
		}

		/* Function Click listener. */
		gridFunctionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				onFunctionSelectedSecurity(position);
			}
		});
	}

	private void addCard(String card, Boolean sellCard) {
		int cardSet = 0;

		// addCard returns a status: 0 card set, 1 invalid number, 2 card-sell product missing, 3
		// card already on the cart, 4 card selected, 5 transaction requires new cards, 6
		// unexpected error.
		cardSet = lstCarts.addCard(card, sellCard);

		// Only status 0 recomputes the total and starts the customer lookup; every status ends
		// with a list refresh.
		switch (cardSet) {
		case 0:

			updateTotal();

			mLog.d("Card Set : " + pageSet.cardSell.name + " ID: "
					+ pageSet.cardSell.id + " Card Number: "
					+ lstCarts.getActive(true).getCardNumber());

			getCustomerData(lstCarts.getActive(true).getCardNumber());

			break;
		case 1:
			Toast.makeText(
					getApplicationContext(),
					DcsSacoaUtils.getResourceString("error_invalid_card", this),
					Toast.LENGTH_LONG).show();

			mLog.e("Invalid Card Number: "
					+ lstCarts.getActive(true).getCardNumber());

			break;
		case 2:
			Toast.makeText(getApplicationContext(), DcsSacoaUtils
					.getResourceString("error_cardSell_missing", this),
					Toast.LENGTH_LONG).show();

			mLog.e("Can Not Find Card Sell Product");

			break;

		case 3:
			Toast.makeText(getApplicationContext(),
					"Can not Sell Card, Already Included on Cart",
					Toast.LENGTH_LONG).show();

			mLog.e("Can not Sell Card, Already Included on Cart");

			break;

		case 4:
			Toast.makeText(getApplicationContext(), "Card #" + card
					+ " Selected", Toast.LENGTH_LONG).show();

			mLog.e("Card #" + card + " Selected");

			break;

		case 5:
			Toast.makeText(this,
					"A Product include in this Transaction Required Only NEW Cards",
					Toast.LENGTH_LONG).show();

			mLog.e("A Product include in this Transaction Required Only NEW Cards");

			break;

		case 6:
			Toast.makeText(this, "Unexpected Error", Toast.LENGTH_LONG).show();

			mLog.e("Unexpected Error");

			break;

		default:
			break;
		}

		adapterList.notifyDataSetChanged();
	}

	// ************** Getting Customer Info ************** |

	private void getCustomerData(String cardNumber) {

		// With CRM disabled there is no lookup at all; otherwise the result is only toasted or
		// logged and never stored.
		if (!PosConfig.CRM_ENABLED) {
			return;
		}

		final String _cardNumber = cardNumber;

		GetCustomerInfo crm = new GetCustomerInfo(cardNumber);
		crm.setCustomerInfoListener(new GetCustomerInfoListener() {
			public void onCustomerInfoArrive(Customer mCustomer, String errorMsg) {

				if (mCustomer != null) {
					Toast.makeText(getApplicationContext(),
							"Customer Registered: " + mCustomer.firstname,
							Toast.LENGTH_LONG).show();
				} else {

					// A null customer with an empty message means the card is not registered
					// (debug log); any other message is logged as an error.
					if ("".equals(errorMsg))
						mLog.d("Card not Registered. Card #: " + _cardNumber);
					else
						mLog.e("Error Getting Customer Info." + errorMsg);
				}

			}

		});

		// Call the Async Call Back Task
		crm.execute();

	} 

	public void setWaitDialog(){

		if (pDialog != null){
			pDialog = null;
		}

		// Indeterminate and not cancelable; created unshown, and isCardValid shows it.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
		pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));

		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);

	}

}
