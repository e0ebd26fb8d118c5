/*
 * Opens MainPOS's function screens from a logged-in cashier session: roaming, game play, CAS pay
 * and play, CRM sign-up and party booking. Each test checks what the screen shows and what it
 * changes on the StandInServer. The open helper clicks the function by name and builds the screen
 * from the intent MainPOS started, keeping that intent in started so a result can be relayed back.
 * Cards come in through Swipe, and checks read the window's text through screen or MainPOS's carts
 * through carts.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import dcs.mPOS.functions.CAS_Play;
import dcs.mPOS.functions.CRMModule;
import dcs.mPOS.functions.ControlAccessSystem;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.functions.GamePlay;
import dcs.mPOS.functions.OPBModule;
import dcs.mPOS.functions.RoamingActivity;
import dcs.mPOS.usbReader.SingletonReader;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EngineFunctionsTest {

    private StandInServer server;
    private MainPOS pos;
    /**
     * Set by open; the CAS pay test uses it to relay the screen's result back to MainPOS.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        pos = Run.sell(server, "300000").get();
    }

    @After
    public void tearDown() {
        SingletonReader.close();
        server.stop();
    }

    /** Clicks the function's button on MainPOS's functions tab and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> open(String function, Class<T> screen) {
        GridView grid = pos.findViewById(R.id.grid_functions);
        for (int i = 0; i < MainPOS.lstFunctions.size(); i++)
            if (MainPOS.lstFunctions.get(i).name.equals(function)) grid.performItemClick(null, i, i);
        started = Run.next(screen);
        return Robolectric.buildActivity(screen, started).setup();
    }

    private static String screen(Activity a) {
        // All the text in the window as one string, for contains checks.
        return Run.lines(a.getWindow().getDecorView()).toString();
    }

    /**
     * Writes each cart group's string followed by its products' names in brackets, each name
     * followed by a space, so a check can look for a card or an item.
     */
    private String carts() {
        ExpandableListAdapter a = ((ExpandableListView) pos.findViewById(R.id.cartlview)).getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            out.append(a.getGroup(g)).append('[');
            for (int c = 0; c < a.getChildrenCount(g); c++) out.append(((Product) a.getChild(g, c)).name).append(' ');
            out.append(']');
        }
        return out.toString();
    }

    @Test
    public void roamingBringsACardOfAnotherStoreWithItsCounters() throws Exception {
        RoamingActivity roaming = open("Roaming", RoamingActivity.class).get();
        Swipe.swipe("500001");
        // The card of another store arrives with a balance of 12.00, shown with its other amounts
        // of 3.00 and 40.00.
        Run.until(() -> screen(roaming).contains("Roaming completed"));
        String shown = screen(roaming);
        assertTrue(shown, shown.contains("12.00") && shown.contains("3.00") && shown.contains("40.00"));
        assertEquals(12, server.balance("500001"), 0.001);

        // A card of this store is not found by roaming, and a track with the XX prefix is refused
        // as invalid.
        Swipe.swipe("100001");
        Run.until(() -> screen(roaming).contains("Card not found"));
        Swipe.swipeTrack(Swipe.track1("XX", 100001));
        Run.until(() -> screen(roaming).contains("Invalid card"));
    }

    @Test
    public void gamePlayDebitsTheCardAndShowsTheEngineRefusal() {
        ActivityController<GamePlay> c = open("Game Play", GamePlay.class);
        GamePlay game = c.get();
        ListView list = game.findViewById(R.id.viewListGames);
        // Two games are listed: the first is played, the second is refused.
        Run.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        Run.until(() -> game.getSupportFragmentManager().findFragmentByTag("RequestGamePlay") != null);
        Swipe.swipe("100001");
        Run.until(() -> screen(game).contains("Game played successfully"));
        // Card 100001 ends at 18 after the first game's debit.
        assertEquals(18, server.balance("100001"), 0.001);

        list.performItemClick(null, 1, 1);
        Run.until(() -> game.getSupportFragmentManager().findFragmentByTag("RequestGamePlay") != null);
        // The swipe dialog's state (its game and prices) survives the screen being stopped.
        Bundle state = new Bundle();
        c.pause().stop().saveInstanceState(state).start().resume();
        // Writing the saved state into a Parcel fails on any value that can't be parceled, as the
        // system's own save would.
        Parcel p = Parcel.obtain();
        state.writeToParcel(p, 0);
        p.recycle();
        Swipe.swipe("100002");
        // Card 100002 lacks the credits for the second game, so its balance stays at 3.
        Run.until(() -> screen(game).contains("Not enough credits"));
        assertEquals(3, server.balance("100002"), 0.001);
    }

    @Test
    public void casPayBringsADueSessionIntoTheCartAndOpensTheExitOfAPaidOne() {
        ControlAccessSystem cas = open("CAS Pay", ControlAccessSystem.class).get();
        Swipe.swipeTrack(Swipe.track1("XX", 100006));
        // A refused track gives only this toast; no dialog stays open.
        Run.until(() -> "Invalid Card Number: -1".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Swipe.swipe("100006");
        ListView list = cas.findViewById(R.id.listViewCasTransacctions);
        // Card 100006 has one session due.
        Run.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Hands the CAS screen's result to MainPOS using the intent kept in started; the session
        // then appears in the cart as a Laser Tag item.
        shadowOf(pos).receiveResult(started, shadowOf(cas).getResultCode(), shadowOf(cas).getResultIntent());
        Run.until(() -> carts().contains("Laser Tag +5m"));
        pos.findViewById(R.id.btnSubmit).performClick();
        // The first Pay click starts the discounts screen, which is only taken off the queue, not
        // built.
        Run.next(DiscountsActivity.class);
        // With a zero timeout, the second Pay click treats the CAS payment as expired and shows
        // the timeout dialog instead.
        PosConfig.PAYMENT_TIMEOUT = 0; // the CAS payment is now older than the timeout
        pos.findViewById(R.id.btnSubmit).performClick();
        Run.until(() -> Run.dialog() != null && "A CAS payment has timed out".equals(shadowOf(Run.dialog()).getMessage().toString()));

        ControlAccessSystem exit = open("CAS Pay", ControlAccessSystem.class).get();
        // Card 100002 has a paid session; its exit button closes the session, so swiping the card
        // again lists none.
        Swipe.swipe("100002");
        ListView paid = exit.findViewById(R.id.listViewCasTransacctions);
        Run.until(() -> paid.getAdapter() != null && paid.getAdapter().getCount() == 1);
        paid.performItemClick(null, 0, 0);
        exit.findViewById(R.id.btnExtPayment).performClick();
        Run.until(exit::isFinishing);
        ControlAccessSystem after = open("CAS Pay", ControlAccessSystem.class).get();
        Swipe.swipe("100002");
        ListView none = after.findViewById(R.id.listViewCasTransacctions);
        Run.until(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
    }

    @Test
    public void casPlayStartsATimerAndRefusesACardWithAnOpenSession() {
        // The same card is swiped on two fresh CAS Play screens: the first starts a session, and
        // the second is refused while that session is open.
        for (int run = 0; run < 2; run++) {
            CAS_Play play = open("CAS Play", CAS_Play.class).get();
            ListView list = play.findViewById(R.id.listViewCasTransacctions);
            Run.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            list.performItemClick(null, 0, 0);
            Run.until(() -> screen(play).contains("Game Login Successfully"));
            Swipe.swipe("100001");
            TextView status = play.findViewById(R.id.lblCasPlayStatus);
            String expected = run == 0 ? "Success" : "This card already has an open CAS transaction";
            Run.until(() -> status.getText().toString().equals(expected));
        }
        // Only the first run debits the card, leaving 15.
        assertEquals(15, server.balance("100001"), 0.001);
    }

    @Test
    public void crmLoadsTheSignUpPageForTheSelectedCard() throws Exception {
        Swipe.swipe("100001");
        // The card must be on a cart first, because the sign-up URL carries the selected card's
        // number.
        Run.until(() -> carts().contains("100001"));
        WebView web = open("CRM Sign Up", CRMModule.class).get().findViewById(R.id.webView_CRM);
        String url = shadowOf(web).getLastLoadedUrl();
        // Any port is accepted; the path carries the store and the query carries the device and
        // the card.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:\\d+/pos/crm-hash/1001/signup/\\?pos_id=mPos01&cardnumber=100001"));
        // The web view draws nothing under Robolectric: the page is fetched at that URL instead.
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        page.setConnectTimeout(5000);
        page.setReadTimeout(5000);
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("pos/crm-hash/1001/signup/"));
        }
    }

    @Test
    public void partyBookingLoadsTheBookingPageForThisCashierAndStore() {
        WebView web = open("Party Booking", OPBModule.class).get().findViewById(R.id.webView_CRM);
        // Compared as one whole string, so both the order and the repetition of parameters must
        // match.
        assertEquals("http://127.0.0.1:" + server.port() + "/POS/home?CashierID=7&CashierFName=Ana&CashierLName=Lopez"
                + "&posid=11&posid=11&Store=1001&StoreName=11", shadowOf(web).getLastLoadedUrl());
    }
}
