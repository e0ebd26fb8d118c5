package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.utils.ScanActivity;
import standin.StandInServer;

/** The checkout from MainPOS's Pay button: discounts, payments, commit and receipt. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private StandInServer server;
    private MainPOS pos;
    /**
     * Kept from checkout and toPayment so that finishSale can hand each screen's result back to
     * the screen that started it, using the same intent.
     */
    private Intent discountsIntent, paymentIntent;
    private DiscountsActivity discounts;
    private PaymentActivity pay;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Every test begins logged in on MainPOS as cashier 300000; the helpers below read its
        // views and its cart list.
        pos = Run.sell(server, "300000").get();
    }

    @After
    public void tearDown() {
        SingletonReader.close(); // unplugged while this test's context still holds its receiver
        server.stop();
    }

    @Test
    public void cashSaleOfANewCardLoadsItAndPrintsTheReceipt() throws Exception {
        card("100003");
        tap("Charge $10");
        page(1); // Food
        tap("Hot Dog");
        checkout();
        ((AdapterView<?>) discounts.findViewById(R.id.list_discounts)).performItemClick(null, 1, 1); // Charge 5% off
        toPayment();
        // 13.80 is the 14.00 subtotal (card sell 1.00, charge 10.00, Hot Dog 3.00) plus 0.30 tax
        // minus 0.50, which is 5% of the $10 charge; the receipt below lists each of these
        // figures.
        assertEquals("13.80", text(pay, R.id.payments_txtTotal));

        paymode("Cash");
        View cash = dialogView("paymode");
        press(cash, R.id.btnPaymentType1_Nro5);
        // With only 5 tendered, below the 13.80 due, Submit stays off.
        assertFalse(cash.findViewById(R.id.btnPaymentType1_Submit).isEnabled());
        press(cash, R.id.btnPaymentType1_Nro0);
        // Pressing 0 after 5 makes 50 tendered, so the change reads 50.00 - 13.80 = 36.20.
        assertEquals("36.20", text(cash, R.id.txtchange));
        // Clear resets the tendered amount, so 2 then 0 give 20.00 and a change of 6.20.
        press(cash, R.id.btnPaymentType1_Clear);
        press(cash, R.id.btnPaymentType1_Nro2);
        press(cash, R.id.btnPaymentType1_Nro0);
        press(cash, R.id.btnPaymentType1_Submit);

        // Submit commits the sale and starts the print screen, which is built here from the
        // captured intent.
        Intent printIntent = Run.next(PrintActivity.class);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, printIntent).setup().get();
        Run.until(() -> server.printed().size() == 1);
        String receipt = server.printed().get(0);
        // Each line must appear exactly, spacing included: the card's section lists the card sell
        // and the charge, and the Hot Dog comes under items without card.
        for (String line : new String[] {"Card:          100003", "  1.0 Card Sell            1.00",
                "  1.0 Charge $10           10.00", "Items without card\n\r  1.0 Hot Dog              3.00",
                "SubTotal:              $ 14.00", "TAX:                   $ 0.30", "Disccount:           $ 0.50",
                "Total:                 $ 13.80", "Payment:            Cash", "Paid:                  $ 13.80",
                "Change:              $ 6.20"})
            assertTrue(receipt, receipt.contains(line));
        assertEquals(10, server.balance("100003"), 0.001);
        assertTrue(server.card("100003").getBoolean("sold"));
        Run.until(() -> server.screenReceived().size() == 1);
        // The record sent to the second screen starts with the card number and its new balance of
        // 10.
        assertTrue(server.screenReceived().get(0), server.screenReceived().get(0).startsWith("100003,10.0,2.0,"));
        // printerOrders can throw, so the lambda wraps the exception in an assertion failure that
        // stops the test and keeps the cause.
        Run.until(() -> {
            try { return server.printerOrders().size() == 1; } catch (Exception e) { throw new AssertionError(e); }
        });
        // The first item of the printer order is the Hot Dog.
        assertEquals("Hot Dog", server.printerOrders().get(0).getJSONArray("items").getJSONObject(0).getString("desc"));

        // The print screen must have finished; its result goes back to the payment screen, which
        // then shows the outcome dialog checked next.
        relay(print, printIntent, pay);
        String result = ((TextView) shadowOf(Run.dialog()).getCustomTitleView()).getText().toString();
        assertTrue(result, result.contains("Success") && result.contains("Cash Payment:  $ 20.00") && result.contains("Change  $ 6.20"));
        // Confirming the outcome dialog ends the payment screen with code 901, which finishSale
        // checks before relaying it on.
        Run.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.until(() -> pay.isFinishing());
        finishSale(901);
        assertTrue(carts().isEmpty());

        function(9); // reprint the last receipt
        Robolectric.buildActivity(PrintActivity.class, Run.next(PrintActivity.class)).setup();
        Run.until(() -> server.printed().size() == 2);
        assertEquals(receipt, server.printed().get(1));
    }

    @Test
    public void playcardPaymentAboveTheCardBalanceIsRefused() {
        card("100001");
        tap("Charge $5");
        checkout();
        toPayment();

        // The Playcard tender waits for a card swipe in its dialog.
        paymode("Playcard");
        View swipe = dialogView("paymode");
        Swipe.swipeTrack(Swipe.track1("XY", 100006)); // another store's card
        // A card of another store is refused with a toast.
        Run.until(() -> "Invalid card".equals(ShadowToast.getTextOfLatestToast()));
        Swipe.swipe("100002"); // 3.00 on the card
        // Card 100002 holds 3.00, short of the 5.00 due, so the dialog shows a decline with its
        // reason.
        Run.until(() -> text(swipe, R.id.swipcc).contains("Declined"));
        assertTrue(text(swipe, R.id.swipcc), text(swipe, R.id.swipcc).contains("Not enough balance"));
        // The refused swipe debits nothing and leaves the full 5.00 still to pay.
        assertEquals(3, server.balance("100002"), 0.001);
        assertEquals("5.00", text(pay, R.id.payments_txtBalance));

        Swipe.swipe("100006"); // the dialog still reads: 50.00 on the card
        // Card 100006 covers the 5.00, leaving 50 - 5 = 45 once the debit lands.
        Run.until(() -> server.balance("100006") < 50);
        assertEquals(45, server.balance("100006"), 0.001);
    }

    @Test
    public void voucherPaysPartOfTheSaleAndCashTheRestToTheCent() throws Exception {
        card("100001");
        tap("Charge $10");
        page(1); // Food
        tap("Soda");
        checkout();
        toPayment();
        assertEquals("11.65", text(pay, R.id.payments_txtTotal)); // 11.65 - 10.00 is 1.6500000000000004 in doubles

        paymode("Refund Voucher");
        // Refund Voucher starts a scan screen instead of opening a dialog; the test answers in its
        // place.
        Intent scan = Run.next(ScanActivity.class);
        // The capture screen's answer: the barcode read, in zxing's result extras.
        shadowOf(pay).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "900001").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // Voucher 900001 covers 10.00 of the 11.65, and the balance shows 1.65 to the cent rather
        // than the raw double difference.
        Run.until(() -> "1.65".equals(text(pay, R.id.payments_txtBalance)));

        pay.findViewById(R.id.split_full).performClick();
        paymode("Cash");
        View cash = dialogView("paymode");
        // The cash dialog asks only for the 1.65 that is left.
        assertEquals("1.65", text(cash, R.id.txtPaymentTotal));
        // Tendering 2 against 1.65 gives a change of 0.35, as the receipt shows.
        press(cash, R.id.btnPaymentType1_Nro2);
        press(cash, R.id.btnPaymentType1_Submit);
        Robolectric.buildActivity(PrintActivity.class, Run.next(PrintActivity.class)).setup();
        Run.until(() -> server.printed().size() == 1);
        String receipt = server.printed().get(0);
        assertTrue(receipt, receipt.matches("(?s).*Paid: +\\$ 1\\.65.*Change: +\\$ 0\\.35.*"));
        // The voucher is spent, and card 100001 holds 30 after the $10 charge.
        assertTrue(server.voucher("900001").getBoolean("redeemed"));
        assertEquals(30, server.balance("100001"), 0.001);
    }

    @Test
    public void goingBackKeepsTheCartsAndAbortingClearsThemLeavingTheStandInUnchanged() throws Exception {
        String before = server.card("100001").toString();
        card("100001");
        tap("Charge $10");
        checkout();
        toPayment();
        // Back ends the payment screen with 902, and MainPOS keeps its carts for another try.
        pay.findViewById(R.id.btn_payment_Back).performClick();
        finishSale(902);
        assertFalse(carts().isEmpty());

        // The same carts go through checkout a second time.
        checkout();
        toPayment();
        pay.findViewById(R.id.btn_payment_Cancel).performClick();
        Run.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // abortTransacction
        Run.until(() -> pay.isFinishing());
        finishSale(903);
        assertTrue(carts().isEmpty());
        // Aborting left both the card's record and the voucher untouched.
        assertEquals(before, server.card("100001").toString());
        assertFalse(server.voucher("900001").getBoolean("redeemed"));
    }

    @Test
    public void refusedCommitShowsItsReasonAndKeepsTheCarts() {
        // A return of a product that cannot be returned: total below zero, refused with code 6.
        function(8);
        page(1); // Food
        tap("Hot Dog");
        checkout();
        toPayment();
        assertEquals("-3.30", text(pay, R.id.payments_txtTotal));

        paymode("Cash");
        // A zero or negative total asks for confirmation before any tender dialog opens.
        assertTrue(shadowOf(Run.dialog()).getMessage().toString().contains("zero or negative"));
        Run.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.until(() -> Run.dialog() != null && Run.dialog().isShowing()
                && "Product cannot be returned".equals(String.valueOf(shadowOf(Run.dialog()).getMessage())));
        Run.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.until(() -> pay.isFinishing());
        // The refusal ends the payment screen with 904, keeps the carts and prints no receipt.
        finishSale(904);
        assertFalse(carts().isEmpty());
        assertTrue(server.printed().isEmpty());
    }

    @Test
    public void theTenderButtonsAreOffWhileATenderDialogIsOpen() {
        card("100001");
        tap("Charge $5");
        checkout();
        toPayment();
        paymode("Cash");
        // Waiting for the cash dialog's view makes sure the dialog is open before the buttons are
        // checked.
        dialogView("paymode");
        ViewGroup list = pay.findViewById(R.id.payment_paymodeSelection);
        // Every tender button in the list is disabled while that dialog is up.
        for (int i = 0; i < list.getChildCount(); i++) assertFalse(list.getChildAt(i).isEnabled());
    }

    // ------------------------------------------------------------------ the cashier's moves

    private CartList carts() {
        // Reads MainPOS's private cart list by field name, so renaming lstCarts breaks every
        // helper that uses this.
        return ReflectionHelpers.getField(pos, "lstCarts");
    }

    private void card(String number) {
        Swipe.swipe(number);
        // The swipe counts only once the card is on a cart.
        Run.until(() -> carts().cardAlreadyOnCart(number));
    }

    private void function(int id) {
        GridView functions = pos.findViewById(R.id.grid_functions);
        // Clicks each function whose id matches; the ids come from MainPOS's static list, not from
        // grid positions.
        for (int i = 0; i < MainPOS.lstFunctions.size(); i++)
            if (MainPOS.lstFunctions.get(i).id == id) functions.performItemClick(null, i, i);
    }

    private void page(int index) {
        ((AdapterView<?>) pos.findViewById(R.id.products_pages_list)).performItemClick(null, index, index);
    }

    private void tap(String name) {
        GridView grid = pos.findViewById(R.id.Grid_btn);
        int before = carts().getTotalItems();
        // Clicks every product with that name on the current page, then waits for exactly one more
        // cart item.
        for (int i = 0; i < MainPOS.lstProducts_Main.size(); i++)
            if (MainPOS.lstProducts_Main.get(i).name.equals(name)) grid.performItemClick(null, i, i);
        Run.until(() -> carts().getTotalItems() == before + 1);
    }

    /** MainPOS's Pay button, then the discounts screen with its offers listed. */
    private void checkout() {
        pos.findViewById(R.id.btnSubmit).performClick();
        discountsIntent = Run.next(DiscountsActivity.class);
        discounts = Robolectric.buildActivity(DiscountsActivity.class, discountsIntent).setup().get();
        // Waiting for a non-empty list lets the offers arrive before a test clicks one by
        // position.
        Run.until(() -> ((AdapterView<?>) discounts.findViewById(R.id.list_discounts)).getCount() > 0);
    }

    /** The discounts screen's Pay button, then the payment screen with its totals loaded. */
    private void toPayment() {
        discounts.findViewById(R.id.btnDiscountsPay).performClick();
        paymentIntent = Run.next(PaymentActivity.class);
        pay = Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup().get();
        // A test picks a tender only once this list has children.
        Run.until(() -> ((ViewGroup) pay.findViewById(R.id.payment_paymodeSelection)).getChildCount() > 0);
    }

    private void paymode(String name) {
        ViewGroup list = pay.findViewById(R.id.payment_paymodeSelection);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) list.getChildAt(i).performClick();
        // The condition already holds, so this is one pass through Run.until, letting the click's
        // effects run before the caller looks for a dialog.
        Run.until(() -> true);
    }

    private View dialogView(String tag) {
        // Both the fragment and its view must exist before the view is returned, because the
        // dialog is added and inflated after the click.
        Run.until(() -> pay.getSupportFragmentManager().findFragmentByTag(tag) != null
                && pay.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return pay.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void press(View dialog, int key) {
        dialog.findViewById(key).performClick();
        Run.until(() -> true);
    }

    private static String text(Activity a, int id) {
        // Searches from the window's decor view, so the lookup covers the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Hands a finished screen's result to the screen that started it, as the framework would. */
    private static void relay(Activity child, Intent childIntent, Activity parent) {
        // Only a screen that has finished has a result to hand back; the assertion fails at once
        // if it hasn't.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(childIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Run.until(() -> true);
    }

    /** The payment screen's code back through the discounts screen to MainPOS. */
    private void finishSale(int code) {
        // The payment screen's code is checked first and then passed to discounts. Discounts must
        // finish on it before its own result goes up to MainPOS.
        assertEquals(code, shadowOf(pay).getResultCode());
        relay(pay, paymentIntent, discounts);
        relay(discounts, discountsIntent, pos);
    }
}
