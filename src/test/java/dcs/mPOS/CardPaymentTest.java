/*
 * Pays a sale on the payment screen with a card, through the authorizer set in the server's
 * creditCard config, and checks the server's card transactions, the screen's balance and the
 * printed slips. toPayment() builds the sale and opens the payment screen, split() picks the
 * amount, and card() chooses the Credit Card paymode and, for Mercury and Datacap, feeds a swipe
 * to the USB reader. Two Robolectric shadows play the Dynamag: QueuedRequest keeps the buffer the
 * app queues, and DynamagConnection's requestWait fills it with the next packet from a static
 * queue that Reader.dynamag() adds to. sale() runs the full sequence of decline, partial approval,
 * void and two-part payment.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.httpRequest.StartCCAuthorizer;
import standin.StandInServer;

/**
 * Card payments from the payment screen through each authorizer and its stand-in: a decline leaves
 * the payment open, a partial approval is voided back to the balance, and approvals commit the
 * sale with their processor references.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardPaymentTest.DynamagConnection.class, CardPaymentTest.QueuedRequest.class})
public class CardPaymentTest {

    private StandInServer server;
    private MainPOS pos;
    // The current test's payment screen, set by toPayment() and used by every helper that reads
    // balances or opens dialogs.
    private PaymentActivity pay;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tranCloud() throws Exception {
        // No authorizer is configured here, so sale() runs against the server's default one.
        sale(null);
        // sale() makes three approvals (the voided 40, the 50 and the remainder), each of which
        // gives one merchant copy.
        Run.until(() -> server.printed().stream().filter(p -> p.contains("SALE") && p.contains("MERCHANT COPY")).count() == 3); // the approvals' card slips
    }

    /** TranCloud's pending reply is polled again after a wait that does not hold the screen's thread. */
    @Test
    public void tranCloudPendingReplyLeavesTheScreenFree() throws Exception {
        toPayment();
        String total = text(pay.findViewById(R.id.payments_txtTotal), 0);
        split("40");
        // last holds the time of the previous check and longest the largest gap between two
        // checks; arrays let the lambda update them.
        long[] last = {System.currentTimeMillis()}, longest = {0}; // the longest run of the screen's thread between checks
        card();
        Run.until(() -> {
            long now = System.currentTimeMillis();
            longest[0] = Math.max(longest[0], now - last[0]);
            last[0] = now;
            // The wait ends once the balance no longer equals the total, which happens when the 40
            // is approved after the pending reply.
            return !total.equals(text(pay.findViewById(R.id.payments_txtBalance), 0));
        });
        assertEquals(40, last("Sale").getDouble("amount"), 0.001);
        // A gap of 700 ms or more between two checks fails the test, as it would if polling held
        // the thread that runs the checks.
        assertTrue(longest[0] + " ms", longest[0] < 700);
    }

    @Test
    public void mercury() throws Exception {
        server.config("creditCard", "AUTHORIZER", "mercury");
        // The runnable runs inside sale() after toPayment(), so the reader name is set only after
        // the cashier's card has been read.
        sale(() -> PosConfig.USB_READER_NAME = "dynamag"); // the reader setting, once the cashier's card is read
    }

    @Test
    public void datacap() throws Exception {
        server.config("creditCard", "AUTHORIZER", "datacap");
        // Datacap is pointed at the local address.
        server.config("creditCard", "URL", "127.0.0.1");
        sale(null);
    }

    /** A card typed by hand: Manual, the address/zip/CVV dialog, Commit, then the library's card entry. */
    @Test
    public void datacapManual() throws Exception {
        server.config("creditCard", "AUTHORIZER", "datacap");
        server.config("creditCard", "URL", "127.0.0.1");
        toPayment();
        String total = text(pay.findViewById(R.id.payments_txtTotal), 0);
        split("40");
        // Manual entry opens the manual_cc dialog from the card paymode's view.
        card().findViewById(R.id.btnManualCC).performClick();
        View manual = dialog("manual_cc");
        ((TextView) manual.findViewById(R.id.txt_cc_Address)).setText("1 Main St");
        ((TextView) manual.findViewById(R.id.txt_cc_CVV)).setText("123");
        manual.findViewById(R.id.btnCommit).performClick(); // the ZIP left empty
        // An until whose condition is already true lets the click's posted work run before the
        // toast is read.
        Run.until(() -> true);
        assertEquals("Manual Credit Card, Data Validation Failed. Empty ZipCode", ShadowToast.getTextOfLatestToast());
        // With the ZIP empty, no card entry dialog opens and nothing reaches the server.
        assertTrue(Run.dialog() == null || !Run.dialog().isShowing()); // no card entry: nothing is sent
        ((TextView) manual.findViewById(R.id.txt_cc_ZipCode)).setText("33101");
        manual.findViewById(R.id.btnCommit).performClick();
        // The second Commit passes validation, and the card library shows its "Enter Card Info"
        // form.
        Run.awaitDialog("Enter Card Info");
        AlertDialog d = Run.dialog();
        ViewGroup form = (ViewGroup) org.robolectric.Shadows.shadowOf(d).getView();
        // The form is filled and confirmed through the dialog's own handler, so its fields and
        // button are touched on the thread that owns them.
        ReflectionHelpers.<Handler>getField(d, "mHandler").post(() -> { // the library's thread
            ((TextView) form.getChildAt(0)).setText("4111111111111111");
            ((TextView) form.getChildAt(1)).setText("1226");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        Run.until(() -> !total.equals(text(pay.findViewById(R.id.payments_txtBalance), 0)));
        assertEquals(1, server.cardTransactions().size());
        assertEquals(40, last("Sale").getDouble("amount"), 0.001);
        // The balance is the total less 40, shown with two decimals: a total of 120.00 would leave
        // "80.00".
        assertEquals(String.format("%.2f", Double.parseDouble(total) - 40), text(pay.findViewById(R.id.payments_txtBalance), 0));
        Run.until(() -> pay.getSupportFragmentManager().findFragmentByTag("manual_cc") == null); // back on the payment screen
    }

    /** The manual entry takes the ZIP and CVV as typed: leading zeros, a dash, letters. */
    @Test
    public void datacapManualKeepsZipAndCvvAsTyped() throws Exception {
        server.config("creditCard", "AUTHORIZER", "datacap");
        server.config("creditCard", "URL", "127.0.0.1");
        toPayment();
        split("40");
        card().findViewById(R.id.btnManualCC).performClick();
        View manual = dialog("manual_cc");
        // The manual_cc fragment is read directly to check the values it would send, without
        // submitting anything.
        dcs.mPOS.Payment.Manual_cc_payment entry = (dcs.mPOS.Payment.Manual_cc_payment) pay.getSupportFragmentManager().findFragmentByTag("manual_cc");
        ((TextView) manual.findViewById(R.id.txt_cc_Address)).setText("1 Main St");
        ((TextView) manual.findViewById(R.id.txt_cc_ZipCode)).setText("02134");
        ((TextView) manual.findViewById(R.id.txt_cc_CVV)).setText("012");
        // getTransInfo keeps the leading zeros of ZIP 02134 and CVV 012, so these fields are not
        // treated as numbers.
        assertEquals("02134", entry.getTransInfo().zip);
        assertEquals("012", entry.getTransInfo().cvvData);
        ((TextView) manual.findViewById(R.id.txt_cc_ZipCode)).setText("02134-1234");
        assertEquals("02134-1234", entry.getTransInfo().zip);
        ((TextView) manual.findViewById(R.id.txt_cc_ZipCode)).setText("K1A 0B6");
        assertEquals("K1A 0B6", entry.getTransInfo().zip);
    }

    /** The Mercury card dialog closed before a swipe closes its reader: a later swipe charges nothing. */
    @Test
    public void mercuryDialogClosedReadsNoCard() throws Exception {
        server.config("creditCard", "AUTHORIZER", "mercury");
        toPayment();
        // The reader name is set after toPayment(), once the cashier's card has been read, as in
        // the mercury test.
        PosConfig.USB_READER_NAME = "dynamag";
        String total = text(pay.findViewById(R.id.payments_txtTotal), 0);
        split("40");
        ViewGroup list = pay.findViewById(R.id.payment_paymodeSelection);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals("Credit Card")) list.getChildAt(i).performClick();
        dialog("paymode");
        ((DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("paymode")).getDialog().cancel();
        // The packet is queued after the dialog has closed; a reader still waiting in requestWait
        // would take it and start a charge.
        Reader.dynamag();
        // Pumps the looper for about two seconds in 50 ms steps, giving any reader thread time to
        // read and charge.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) Run.until(() -> true);
        // Drops the unread packet, since the queue is static and would otherwise feed the next
        // test's reader.
        DynamagConnection.packets.clear();
        assertTrue(server.cardTransactions().isEmpty());
        assertEquals(total, text(pay.findViewById(R.id.payments_txtBalance), 0));
    }

    /** Declined, then approved in part, voided, and paid in two approved parts. */
    private void sale(Runnable settings) throws Exception {
        toPayment();
        if (settings != null) settings.run();
        String total = text(pay.findViewById(R.id.payments_txtTotal), 0);
        // The total must be at least 100 so that parts of 40 and 50 together still leave a
        // remainder to pay.
        assertTrue(total, Double.parseDouble(total) >= 100);

        // Without a split, the first charge is for the whole total; it is declined and the balance
        // stays at the total.
        View card = card();
        Run.until(() -> text(card, R.id.swipcc).startsWith("Transaction Declined"));
        assertEquals(total, text(pay.findViewById(R.id.payments_txtBalance), 0));
        ((DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("paymode")).getDialog().cancel();

        split("40");
        card();
        Run.until(() -> !total.equals(text(pay.findViewById(R.id.payments_txtBalance), 0)));
        JSONObject sale = last("Sale");
        // The approved 40 part is recorded with status 3 and amount 40, and the balance drops by
        // 40.
        assertEquals(3, sale.getInt("status"));
        assertEquals(40, sale.getDouble("amount"), 0.001);
        assertEquals(String.format("%.2f", Double.parseDouble(total) - 40), text(pay.findViewById(R.id.payments_txtBalance), 0));

        // Voiding opens rollBack_cc, and its close button is clicked once enabled; the server then
        // marks the sale returned and the balance is back at the total.
        pay.findViewById(R.id.btn_payment_voidTrn).performClick();
        View rollBack = dialog("rollBack_cc");
        Run.until(() -> rollBack.findViewById(R.id.btnCloseVoidScreen).isEnabled());
        rollBack.findViewById(R.id.btnCloseVoidScreen).performClick();
        // One pass lets the close's work run before the server record is checked.
        Run.until(() -> true);
        assertTrue(trade(sale.getInt("id")).optBoolean("returned"));
        assertEquals(total, text(pay.findViewById(R.id.payments_txtBalance), 0));

        split("50");
        card();
        Run.until(() -> !total.equals(text(pay.findViewById(R.id.payments_txtBalance), 0)));
        // split_full pays what remains after the 50, and the charge that covers the balance
        // commits the sale and starts the print screen.
        pay.findViewById(R.id.split_full).performClick();
        card();
        Run.next(PrintActivity.class);
        List<JSONObject> trades = server.cardTransactions(); // the two approvals the commit took
        // The commit must leave exactly two card records that are settled with status 3: the 50
        // and the remainder.
        assertEquals(trades.toString(), 2, trades.stream().filter(t -> t.has("settled") && t.optInt("status") == 3).count());
    }

    // ------------------------------------------------------------------ the cashier's moves

    private CartList carts() {
        // lstCarts is private in MainPOS, so it is read by reflection.
        return ReflectionHelpers.getField(pos, "lstCarts");
    }

    private void tap(String name) {
        GridView grid = pos.findViewById(R.id.Grid_btn);
        double before = carts().getTotal();
        // Clicks every product with this name on the main grid, passing no view; the wait needs
        // the cart total to change, so a name not on the grid never satisfies it.
        for (int i = 0; i < MainPOS.lstProducts_Main.size(); i++) {
            Product p = MainPOS.lstProducts_Main.get(i);
            if (p.name.equals(name)) grid.performItemClick(null, i, i);
        }
        Run.until(() -> carts().getTotal() != before);
    }

    /**
     * The cashier sells a card and a product, then Pay, the discounts screen's Pay, and the payment
     * screen with its totals loaded.
     */
    private void toPayment() throws Exception {
        // Cashier card 300000 opens the selling screen.
        pos = Run.sell(server, "300000").get();
        // The start readies the card authorizer past the licence gate, which a test cannot pass.
        Boolean[] started = new Boolean[1];
        // StartCCAuthorizer runs asynchronously, and its listener stores the ok flag; null means
        // it has not answered yet.
        StartCCAuthorizer start = new StartCCAuthorizer(RuntimeEnvironment.getApplication());
        start.setListener((result, ok, id) -> started[0] = ok);
        start.execute();
        Run.until(() -> started[0] != null);
        assertTrue(started[0]);
        Swipe.swipe("100003");
        // Card 100003 must be on the cart before the product is added.
        Run.until(() -> carts().cardAlreadyOnCart("100003"));
        tap("Passport Laser Tag");
        pos.findViewById(R.id.btnSubmit).performClick();
        Robolectric.buildActivity(DiscountsActivity.class, Run.next(DiscountsActivity.class)).setup(); // none on offer
        pay = Robolectric.buildActivity(PaymentActivity.class, Run.next(PaymentActivity.class)).setup().get();
        // The paymode buttons are built after the screen loads, so the wait lets card() find
        // Credit Card.
        Run.until(() -> ((ViewGroup) pay.findViewById(R.id.payment_paymodeSelection)).getChildCount() > 0);
    }

    /** The amount-split button with this amount typed on its keypad. */
    private void split(String amount) {
        // split_amount opens requestQty, and the amount is typed into its field rather than keyed.
        pay.findViewById(R.id.split_amount).performClick();
        View qty = dialog("requestQty");
        ((TextView) qty.findViewById(R.id.txt_requestQty_Amount)).setText(amount);
        qty.findViewById(R.id.btnPaymentType1_Submit).performClick();
        // One pass lets Submit's work run before the next step.
        Run.until(() -> true);
    }

    /** The card paymode; the card is swiped on the authorizer's reader when it has one. */
    private View card() {
        // The reader open count taken before the click lets the Datacap branch wait for an open
        // made for this sale, not an earlier one.
        int opened = ShadowUsbIn.opened();
        ViewGroup list = pay.findViewById(R.id.payment_paymodeSelection);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals("Credit Card")) list.getChildAt(i).performClick();
        Run.until(() -> true); // TranCloud may have answered already
        // Mercury reads the Dynamag through the shadowed USB request, so its packet is queued
        // here.
        if (PosConfig.CREDITCARD_AUTHORIZER.equals("mercury")) Reader.dynamag();
        if (PosConfig.CREDITCARD_AUTHORIZER.equals("datacap")) {
            Run.until(() -> ShadowUsbIn.opened() > opened); // the DSI library opened its reader for this sale
            // Datacap reads the HID reader through ShadowUsbIn, which is handed a swipe record.
            ShadowUsbIn.present(Reader.hidSwipe());
        }
        Fragment f = pay.getSupportFragmentManager().findFragmentByTag("paymode");
        // Returns the paymode dialog's view, or null once the fragment is gone.
        return f == null ? null : f.getView();
    }

    private View dialog(String tag) {
        Run.until(() -> {
            DialogFragment d = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag(tag);
            // A dialog counts as open only when its fragment has a view and a dialog that is
            // showing.
            return d != null && d.getView() != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return pay.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View v, int id) {
        // An id of 0 means v itself is the TextView, as with payments_txtTotal and
        // payments_txtBalance.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private JSONObject last(String type) throws Exception {
        List<JSONObject> all = server.cardTransactions();
        // Scans from the newest record back and returns the latest of this type, or null when
        // there is none.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).getString("type").equals(type)) return all.get(i);
        return null;
    }

    private JSONObject trade(int id) throws Exception {
        // Returns the record with this id, or null.
        for (JSONObject t : server.cardTransactions()) if (t.getInt("id") == id) return t;
        return null;
    }

    // ------------------------------------------------------------------ the card readers

    /** Plays the MagTek readers: the Dynamag (encrypted, USB requests) and the HID SureSwipe. */
    static final class Reader {

        static void dynamag() {
            UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            // Registers the device with permission in the shadow USB manager, then broadcasts the
            // permission grant with the device attached.
            UsbDevice dev = Swipe.usbDevice(2049, 17);
            org.robolectric.Shadows.shadowOf(um).addOrUpdateUsbDevice(dev, true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.missilelauncher.USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            // Builds an 887-byte packet: a length at offset 4, a block at 119, serial bytes at 495
            // to 504 and two masked tracks at 508 and 620; it is queued for
            // DynamagConnection.requestWait.
            byte[] b = new byte[887];
            byte[] block = {0x5A, 0x1B, 0x33, 0x70, 0x0C, 0x41, 0x7E, 0x22};
            b[4] = (byte) block.length;
            System.arraycopy(block, 0, b, 119, block.length);
            for (int i = 0; i < 10; i++) b[495 + i] = (byte) (0x90 + i); // the key serial number
            put(b, 508, "%B4111********1111^CARD/TEST^2512?");
            put(b, 620, ";4111********1111=2512?");
            DynamagConnection.packets.add(b);
        }

        /** A swipe record of the HID reader: tracks in 110-byte blocks after a 7-byte header. */
        static byte[] hidSwipe() {
            // 337 bytes is the 7-byte header plus three 110-byte blocks; bytes 3 and 4 hold the
            // two track lengths, track 1 starts at 7 and track 2 at 7 + 110 = 117.
            byte[] b = new byte[337];
            String t1 = "%B4111111111111111^CARD/TEST^2512101?", t2 = ";4111111111111111=2512101?";
            b[3] = (byte) t1.length();
            b[4] = (byte) t2.length();
            put(b, 7, t1);
            put(b, 117, t2);
            return b;
        }

        private static void put(byte[] b, int at, String s) {
            // Copies s.length() bytes of the encoded string, which for these ASCII tracks is the
            // whole string.
            System.arraycopy(s.getBytes(), 0, b, at, s.length());
        }
    }

    /** A USB request queued on a connection: the buffer the device's next packet fills. */
    @Implements(UsbRequest.class)
    public static class QueuedRequest {
        /**
         * Written by queue() and read by requestWait, possibly on another thread; volatile makes
         * the latest request visible there.
         */
        static volatile UsbRequest queued;
        @RealObject UsbRequest real;
        ByteBuffer buffer;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // No real device exists, so setting up the request always reports success.
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            // Keeps the buffer and its request; only the most recently queued request is held.
            this.buffer = buffer;
            queued = real;
            return true;
        }
    }

    /**
     * The connection's requestWait: waits for the Dynamag's packet and puts it in the queued request.
     * Bulk reads stay ShadowUsbIn's (redeclared, as this shadow takes its place).
     */
    @Implements(UsbDeviceConnection.class)
    public static class DynamagConnection extends ShadowUsbIn {
        static final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }

        @Implementation
        protected UsbRequest requestWait() {
            // Uses the request the last queue() stored, then blocks on packets.take until
            // Reader.dynamag() adds a packet.
            UsbRequest r = QueuedRequest.queued;
            QueuedRequest q = org.robolectric.shadow.api.Shadow.extract(r);
            try {
                byte[] data = packets.take();
                // Copies at most the buffer's capacity, so a longer packet is cut short; array()
                // needs an array-backed buffer.
                System.arraycopy(data, 0, q.buffer.array(), 0, Math.min(data.length, q.buffer.capacity()));
                return r;
            } catch (InterruptedException e) {
                // An interrupt ends the wait with null.
                return null;
            }
        }
    }
}
