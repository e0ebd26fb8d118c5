package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.wintec.smartpos.Printer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.usbReader.SingletonReader;
import standin.StandInServer;

/** A sale paid by playcard, its receipt printed on the Bluetooth and the Wintec printers. */
@RunWith(RobolectricTestRunner.class)
public class PrintersTest {

    private StandInServer server;
    private MainPOS pos;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        // Closes the card reader that the screens started, so it does not reach into the next
        // test.
        SingletonReader.close();
        server.stop();
    }

    @Test
    public void playcardPaysTheSaleAndTheReceiptPrintsOnTheBluetoothAndWintecPrinters() throws Exception {
        server.config("printer", "PRIMARY", "{\"name\": \"BT Printer\", \"type\": 1}");
        server.config("printer", "SECONDARY", "{\"name\": \"Counter\", \"type\": 3}");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        // The device name must equal the name in the PRIMARY printer config, or the app would not
        // find this bonded device.
        shadowOf(device).setName("BT Printer");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Collections.singleton(device));
        // The printer's end of the RFCOMM socket the app opens: what it reads is kept.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        ByteArrayOutputStream bt = new ByteArrayOutputStream();
        // Copies everything the app sends over the socket into bt until the stream ends; errors
        // just stop the copy.
        new Thread(() -> { try { sink.transferTo(bt); } catch (Exception e) { } }).start();
        // The Wintec text builds up over the whole run, so only what comes after this length
        // belongs to this test.
        int wintecBefore = Printer.getPrintedText().length();

        pos = Run.sell(server, "300000").get();
        Swipe.swipe("100001");
        Run.until(() -> carts().cardAlreadyOnCart("100001"));
        tap("Charge $5");
        pos.findViewById(R.id.btnSubmit).performClick();
        // Robolectric records an activity start without running it, so each next screen is built
        // from the intent it was given.
        DiscountsActivity discounts = Robolectric.buildActivity(DiscountsActivity.class, Run.next(DiscountsActivity.class)).setup().get();
        Run.until(() -> ((AdapterView<?>) discounts.findViewById(R.id.list_discounts)).getCount() > 0);
        discounts.findViewById(R.id.btnDiscountsPay).performClick();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, Run.next(PaymentActivity.class)).setup().get();
        ViewGroup paymodes = pay.findViewById(R.id.payment_paymodeSelection);
        Run.until(() -> paymodes.getChildCount() > 0);
        for (int i = 0; i < paymodes.getChildCount(); i++)
            if (((TextView) paymodes.getChildAt(i)).getText().toString().equals("Playcard")) paymodes.getChildAt(i).performClick();
        Run.until(() -> pay.getSupportFragmentManager().findFragmentByTag("paymode") != null);
        // Card 100006 holds 50.00, and after this sale of 5.00 the server should show 45.00 on it.
        Swipe.swipe("100006"); // 50.00 on the card

        Robolectric.buildActivity(PrintActivity.class, Run.next(PrintActivity.class)).setup();
        // Waits for the Bluetooth receipt to reach its total line and for new Wintec text, because
        // both printers print.
        Run.until(() -> bt.toString().contains("Total:") && Printer.getPrintedText().length() > wintecBefore);
        String receipt = bt.toString(), wintec = Printer.getPrintedText().substring(wintecBefore);
        assertTrue(receipt, receipt.contains("Card:          100001") && receipt.contains("Payment:            Playcard"));
        assertTrue(wintec, wintec.contains("Card:          100001") && wintec.contains("Total:                 $ 5.00"));
        assertEquals(45, server.balance("100006"), 0.001);
        assertEquals(25, server.balance("100001"), 0.001);
    }

    private CartList carts() {
        // lstCarts is private, so it is read by reflection.
        return ReflectionHelpers.getField(pos, "lstCarts");
    }

    private void tap(String name) {
        GridView grid = pos.findViewById(R.id.Grid_btn);
        int before = carts().getTotalItems();
        for (int i = 0; i < MainPOS.lstProducts_Main.size(); i++)
            if (MainPOS.lstProducts_Main.get(i).name.equals(name)) grid.performItemClick(null, i, i);
        // Waits until exactly one item was added, so a refused tap ends in a timeout.
        Run.until(() -> carts().getTotalItems() == before + 1);
    }
}
