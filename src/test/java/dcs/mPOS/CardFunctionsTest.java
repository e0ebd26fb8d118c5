/*
 * Drives the card and treasury functions through the selling screen's functions tab. Each test
 * opens one screen with open(), which clicks the grid item, swipes a supervisor card when an
 * override is asked for, and builds the activity from the intent MainPOS started. Every test
 * starts a fresh server and a sale with cashier card 300000, and card effects are checked
 * afterwards on the server's balances and card records. Treasury screens get their amount from
 * amount() and their receipt from print(), which runs the started PrintActivity and returns the
 * newest text the server's printer received.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dcs.mPOS.class_folder.Product;
import dcs.mPOS.functions.CashPullActivity;
import dcs.mPOS.functions.ConsolidateActivity;
import dcs.mPOS.functions.CounterBalanceActivity;
import dcs.mPOS.functions.PayOutActivity;
import dcs.mPOS.functions.RefundVoucher;
import dcs.mPOS.functions.TransferActivity;
import dcs.mPOS.functions.ZeroCardsActivity;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.ScanActivity;
import standin.StandInServer;

/** The card and treasury functions, started from MainPOS's functions tab against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardFunctionsTest {

    /**
     * Started anew for each test and stopped in tearDown, so every test begins from the same card
     * balances.
     */
    private StandInServer server;
    private MainPOS pos;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // The returned MainPOS is the selling screen whose functions grid and cart the later steps
        // use.
        pos = Run.sell(server, "300000").get();
    }

    @After
    public void tearDown() {
        // The reader outlives the test's application: close it while its receiver is still known.
        SingletonReader.close();
        server.stop();
    }

    @Test
    public void transferMovesTheSourceBalanceToTheDestination() throws Exception {
        // The source is shown before the second swipe, so that swipe lands on the destination
        // rather than replacing the source.
        TransferActivity t = open(1, TransferActivity.class);
        Swipe.swipe("100001");
        Run.until(() -> text(t, R.id.txtCardSource).equals("100001"));
        Swipe.swipe("100002");
        commitAndWait(t, R.id.btnCommit);
        // Before the transfer 100001 holds 20 and 100002 holds 3, as the refusal and zero-card
        // tests show, so the destination ends at 20 + 3 = 23.
        assertEquals(0, server.balance("100001"), 0.001);
        assertEquals(23, server.balance("100002"), 0.001);
    }

    @Test
    public void transferRefusesTheSameCardTwiceAndAnInvalidSource() throws Exception {
        TransferActivity t = open(1, TransferActivity.class);
        EditText source = t.findViewById(R.id.txtCardSource);
        // Typing 100005 and pressing Enter sets the source without a swipe; the swipe of the same
        // number that follows is read as the destination and refused.
        source.setText("100005");
        source.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Swipe.swipe("100005");
        Run.until(() -> string("error_source_Dest_SameCard").equals(ShadowToast.getTextOfLatestToast()));
        // Commit stays disabled while the pair is refused.
        assertFalse(t.findViewById(R.id.btnCommit).isEnabled());
        // A different destination enables Commit, and the server then rejects 100005 as a source,
        // so 100001 keeps its 20.
        Swipe.swipe("100001");
        Run.until(() -> t.findViewById(R.id.btnCommit).isEnabled());
        t.findViewById(R.id.btnCommit).performClick();
        Run.until(() -> text(t, R.id.lbl_transferInstrucction).equals(string("error_invalid_source_card")));
        assertEquals(20, server.balance("100001"), 0.001);
    }

    @Test
    public void consolidationOfThreeCardsLeavesTheirSumOnTheDestination() throws Exception {
        ConsolidateActivity c = open(2, ConsolidateActivity.class);
        Swipe.swipe("100006");
        // Consolidation takes the destination first; each later swipe adds one row to the sources
        // list, and waiting on the row count keeps swipes from overlapping.
        Run.until(() -> text(c, R.id.txtCardDestination).equals("100006"));
        ListView sources = c.findViewById(R.id.listCards);
        Swipe.swipe("100001");
        Run.until(() -> sources.getAdapter().getCount() == 1);
        Swipe.swipe("100002");
        Run.until(() -> sources.getAdapter().getCount() == 2);
        commitAndWait(c, R.id.btnCommit);
        // The 50 on 100006 plus 20 and 3 from the sources gives 73, and the sources' sum must drop
        // to 0.
        assertEquals(73, server.balance("100006"), 0.001);
        assertEquals(0, server.balance("100001") + server.balance("100002"), 0.001);
    }

    @Test
    public void zeroCardsEmptiesTheListedCards() throws Exception {
        ZeroCardsActivity z = open(4, ZeroCardsActivity.class);
        // The help item opens a dialog titled with the menu_help string, which is dismissed before
        // any card is swiped.
        assertTrue(shadowOf(z).clickMenuItem(R.id.action_menu_help));
        assertEquals(string("menu_help"), shadowOf(Run.dialog()).getTitle().toString());
        Run.dialog().dismiss();
        listCards(z, "100001", "100006");
        commitAndWait(z, R.id.btnCommit);
        // Both kinds of value are checked: tickets on one card and credits on the other.
        assertEquals(0, server.card("100001").getDouble("tickets"), 0.001);
        assertEquals(0, server.card("100006").getDouble("credits"), 0.001);
    }

    @Test
    public void zeroCardsShowsTheEnginesRefusal() throws Exception {
        ZeroCardsActivity z = open(4, ZeroCardsActivity.class);
        // 100099 is a card the server does not know, and its refusal shows on the screen's swipe
        // label.
        listCards(z, "100002", "100099");
        z.findViewById(R.id.btnCommit).performClick();
        Run.until(() -> text(z, R.id.lblZeroCardSwipeCard).contains("Unknown card 100099"));
        // The screen stays open after the refusal and 100002 keeps its 3, so no card in the list
        // was emptied.
        assertFalse(z.isFinishing());
        assertEquals(3, server.balance("100002"), 0.001);
    }

    @Test
    public void payOutPrintsATreasuryReceipt() {
        PayOutActivity p = open(6, PayOutActivity.class);
        // Keypad keys 2 then 5 enter 25, which the receipt shows as "Cash : 25.0".
        amount(p, R.id.btnPaymentType1_Nro2, R.id.btnPaymentType1_Nro5);
        String receipt = treasury(p, "Supplies");
        assertTrue(receipt, receipt.contains("Supplies") && receipt.contains("Cash : 25.0"));
    }

    @Test
    public void enterPressedTwiceInThePayOutReasonPaysOutOnce() {
        PayOutActivity p = open(6, PayOutActivity.class);
        amount(p, R.id.btnPaymentType1_Nro2, R.id.btnPaymentType1_Nro5);
        EditText reason = p.findViewById(R.id.txt_CashOut_InputReason);
        reason.setText("Supplies");
        // Enter is pressed twice in the reason field but print() runs once; the counter balance
        // must show one pay-out of -25.0, and two would read -50.0.
        reason.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        reason.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        print();
        CounterBalanceActivity b = open(7, CounterBalanceActivity.class);
        Run.until(() -> b.findViewById(R.id.btnPrintCounters).isEnabled());
        String screen = Run.lines(b.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("-25.0"));
    }

    @Test
    public void cashPullRefusesAnEmptyReasonThenPrints() {
        CashPullActivity c = open(5, CashPullActivity.class);
        amount(c, R.id.btnPaymentType1_Nro2, R.id.btnPaymentType1_Nro5);
        // With the reason still empty, Commit only shows a toast and starts no activity, so there
        // is no print screen to run.
        c.findViewById(R.id.btnPayOutCommit).performClick();
        assertEquals(string("error_CashPull_EmptyReason"), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        // treasury() takes a PayOutActivity, so the cash pull screen is one.
        String receipt = treasury(c, "Bank drop");
        assertTrue(receipt, receipt.contains("Bank drop") && receipt.contains("Cash : 25.0"));
    }

    @Test
    public void aReasonWithADollarSignPrintsAsTyped() {
        PayOutActivity p = open(6, PayOutActivity.class);
        amount(p, R.id.btnPaymentType1_Nro2, R.id.btnPaymentType1_Nro5);
        // The reason holds a "$", and the receipt must carry it unchanged.
        String receipt = treasury(p, "Paid $5 to the cleaner");
        assertTrue(receipt, receipt.contains("Paid $5 to the cleaner"));
    }

    @Test
    public void counterBalanceListsTheCountersThePayOutLeft() {
        PayOutActivity p = open(6, PayOutActivity.class);
        amount(p, R.id.btnPaymentType1_Nro2, R.id.btnPaymentType1_Nro5);
        treasury(p, "Supplies");
        // The counter balance screen is read only after its print button is enabled, and the
        // pay-out shows there as -25.0.
        CounterBalanceActivity b = open(7, CounterBalanceActivity.class);
        Run.until(() -> b.findViewById(R.id.btnPrintCounters).isEnabled());
        String screen = Run.lines(b.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Cash") && screen.contains("-25.0") && screen.contains("Playcard"));
        b.findViewById(R.id.btnPrintCounters).performClick();
        String receipt = print();
        assertTrue(receipt, receipt.contains("Cash : -25.0"));
    }

    @Test
    public void scannedVoucherComesBackToTheCartAsANegativeLine() {
        RefundVoucher r = open(18, RefundVoucher.class);
        // The scan answers the request RefundVoucher made to ScanActivity; a valid voucher
        // finishes the screen with result code 901.
        scan(r, "900001");
        Run.until(r::isFinishing);
        assertEquals(901, shadowOf(r).getResultCode());
        // The result is passed to MainPOS by hand with the voucher screen's result intent, and
        // MainPOS adds a cart line whose price times quantity is -10.
        shadowOf(pos).receiveResult(r.getIntent(), 901, shadowOf(r).getResultIntent());
        Product line = (Product) ((ExpandableListView) pos.findViewById(R.id.cartlview)).getExpandableListAdapter().getChild(0, 0);
        assertEquals("Refund Voucher #900001", line.name);
        assertEquals(-10, line.price * line.qty, 0.001);
        assertEquals("$ -10.00", text(pos, R.id.lblShowTotal));
    }

    @Test
    public void redeemedOrUnknownVouchersAreRefused() {
        RefundVoucher r = open(18, RefundVoucher.class);
        // 900002 and the unknown 123456 both get the invalid_refund_voucher message and leave
        // their screens open; each scan uses its own RefundVoucher instance.
        scan(r, "900002");
        Run.until(() -> text(r, R.id.lbl_cashPull_error).equals(string("invalid_refund_voucher")));
        RefundVoucher unknown = open(18, RefundVoucher.class);
        scan(unknown, "123456");
        Run.until(() -> text(unknown, R.id.lbl_cashPull_error).equals(string("invalid_refund_voucher")));
        assertFalse(r.isFinishing() || unknown.isFinishing());
    }

    /** Clicks the function's button on the functions tab (a supervisor card passes an override) and opens the screen. */
    private <T extends Activity> T open(int functionId, Class<T> screen) {
        GridView grid = pos.findViewById(R.id.grid_functions);
        int at = 0;
        while (MainPOS.lstFunctions.get(at).id != functionId) at++;
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        // When the function needs an override, the RequestOverride dialog must be resumed before
        // card 400000 is swiped, so the swipe is read by that dialog.
        if (MainPOS.lstFunctions.get(at).overrideRequired) {
            Run.until(() -> pos.getSupportFragmentManager().findFragmentByTag("RequestOverride") != null
                    && pos.getSupportFragmentManager().findFragmentByTag("RequestOverride").isResumed());
            Swipe.swipe("400000");
        }
        // Run.next takes the intent the click started for this screen class, and setup() runs the
        // screen through its start-up lifecycle.
        return Robolectric.buildActivity(screen, Run.next(screen)).setup().get();
    }

    private static void listCards(Activity a, String... cards) {
        ListView list = a.findViewById(R.id.listCards);
        for (int i = 0; i < cards.length; i++) {
            Swipe.swipe(cards[i]);
            // n copies i + 1 because the lambda needs an effectively final value: after the first
            // card the list must hold 1 row, after the second 2.
            int n = i + 1;
            Run.until(() -> list.getAdapter().getCount() == n);
        }
    }

    private static void commitAndWait(Activity a, int button) {
        // Commit is clicked only once it is enabled, and the screen finishing marks the function
        // as done.
        Run.until(() -> a.findViewById(button).isEnabled());
        a.findViewById(button).performClick();
        Run.until(a::isFinishing);
    }

    /** Sets the first cash paymode's amount on the keypad. */
    private static void amount(FragmentActivity a, int... keys) {
        ListView list = a.findViewById(R.id.list_paymodeList);
        // Clicking row 0 of the paymode list opens the requestQty keypad fragment, and its view
        // may not exist right after the click, hence the wait.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Run.until(() -> a.getSupportFragmentManager().findFragmentByTag("requestQty") != null
                && a.getSupportFragmentManager().findFragmentByTag("requestQty").getView() != null);
        View pad = a.getSupportFragmentManager().findFragmentByTag("requestQty").getView();
        // Each key id is clicked in order, so (Nro2, Nro5) enters 25 before Submit.
        for (int k : keys) pad.findViewById(k).performClick();
        pad.findViewById(R.id.btnPaymentType1_Submit).performClick();
    }

    /** Sends the form with the reason and returns the receipt the TCP printer got. */
    private String treasury(PayOutActivity a, String reason) {
        ((EditText) a.findViewById(R.id.txt_CashOut_InputReason)).setText(reason);
        // Commit starts the print screen, whose receipt print() then collects.
        a.findViewById(R.id.btnPayOutCommit).performClick();
        return print();
    }

    /** Runs the print screen the function started and returns the receipt the TCP printer got. */
    private String print() {
        // The count taken before the print screen runs tells the new receipt apart from any
        // printed earlier in the test.
        int before = server.printed().size();
        Robolectric.buildActivity(PrintActivity.class, Run.next(PrintActivity.class)).setup();
        Run.until(() -> server.printed().size() > before);
        return server.printed().get(server.printed().size() - 1);
    }

    /** Answers the voucher scan as the capture screen does. */
    private static void scan(RefundVoucher r, String code) {
        // Run.next returns the intent the voucher screen started for ScanActivity, and the reply
        // goes back to that same request with the code and a CODE_128 format.
        Intent request = Run.next(ScanActivity.class);
        shadowOf(r).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String string(String key) {
        // Looks a string resource up by its name, so assertions compare against the app's own
        // messages.
        return DcsSacoaUtils.getResourceString(key, RuntimeEnvironment.getApplication());
    }
}
