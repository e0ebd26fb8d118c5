/*
 * Checks the card balance (CardAnalyze) and card history (CardHistory) screens opened from the
 * selling screen: the intents that start them, the lines they show, and the ReceiptInfo their
 * Print buttons send to PrintActivity. Each test starts a fresh server and a sale with cashier
 * card 300000.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dcs.mPOS.printer.ReceiptInfo;
import standin.StandInServer;

/** The card balance and card history screens the selling screen opens, and their receipts. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    private StandInServer server;
    private MainPOS pos;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        pos = Run.sell(server, "300000").get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String screen(Activity a) {
        // Joins every text line of the window with newlines, so a label and a value on separate
        // views can be matched together, such as "2\nLaser Tag".
        return String.join("\n", Run.lines(a.getWindow().getDecorView()));
    }

    /** Presses Print and returns the receipt the print screen is sent. */
    private static ReceiptInfo print(Activity a, int button) {
        a.findViewById(button).performClick();
        // The receipt is read from the started intent's ticketInfo extra; the print screen itself
        // is not run.
        return (ReceiptInfo) Run.next(PrintActivity.class).getSerializableExtra("ticketInfo");
    }

    @Test
    public void analyzeShowsTheSelectedCardsCountersAndPassportsAndPrintsThem() {
        pos.findViewById(R.id.btnToggleMenu).performClick();
        Swipe.swipe("100006");
        // The swiped card must show on the selling screen before the Cards options are used.
        Run.until(() -> screen(pos).contains("100006"));
        pos.findViewById(R.id.btnCardsOption).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the analyze item, which starts CardAnalyze
        // for that card.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.analyze));
        Intent in = Run.next(CardAnalyze.class);
        assertEquals("100006", in.getStringExtra("cardNumber"));

        CardAnalyze a = Robolectric.buildActivity(CardAnalyze.class, in).setup().get();
        Run.until(() -> screen(a).contains("Laser Tag"));
        String shown = screen(a);
        for (String line : new String[] {"# 100006", "Credits       50.00", "Bonus       0.00", "Courtesy       2.00",
                "Tickets       10.00", "Minutes       30", "2\nLaser Tag"})
            assertTrue(shown, shown.contains(line));

        ReceiptInfo receipt = print(a, R.id.btnCardAnalyzePrint);
        assertEquals(4, receipt.typeID.intValue());
        // The receipt is type 4, and its aux text keeps the screen's spacing, with the passport
        // count and name on one line.
        assertTrue(receipt.aux, receipt.aux.contains("Credits       50.00") && receipt.aux.contains("2  Laser Tag"));
    }

    @Test
    public void historyWithoutASelectedCardReadsOneAndListsItsRows() throws Exception {
        // A transfer from 100002 to 100001 is posted straight to the server so that 100001 has a
        // history row.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/CardTransfer").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"sourceCard\":\"100002\",\"destCard\":\"100001\"}".getBytes());
        }
        assertEquals(200, c.getResponseCode());

        pos.findViewById(R.id.btnCardHistory).performClick();
        Intent in = Run.next(CardHistory.class);
        // With no card selected, the intent carries "0" and the screen asks for a swipe.
        assertEquals("0", in.getStringExtra("cardNumber"));

        CardHistory h = Robolectric.buildActivity(CardHistory.class, in).setup().get();
        assertTrue(screen(h), screen(h).contains("Swipe a card"));
        Swipe.swipe("100001");
        Run.until(() -> screen(h).contains("From card 100002"));
        String shown = screen(h);
        // The row shows the transfer's source and the 3.0 credits it moved, which was 100002's
        // balance.
        assertTrue(shown, shown.contains("# 100001") && shown.contains("Transfer\nFrom card 100002\nCredits\n3.0"));

        ReceiptInfo receipt = print(h, R.id.btnCardHistoryPrint);
        // The history receipt is type 5, with the row flattened onto one line.
        assertEquals(5, receipt.typeID.intValue());
        assertTrue(receipt.aux, receipt.aux.contains("# 100001") && receipt.aux.contains("Transfer  From card 100002"));
    }
}
