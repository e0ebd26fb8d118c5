/*
 * Checks how the login screen handles cashier cards against a StandInServer. A good card reaches
 * MainPOS; refused or malformed cards keep the login screen up with the reason as a toast; a
 * missing reader name closes it; and the Spanish texts appear when Spanish is chosen.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.usbReader.SingletonReader;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        SingletonReader.close();
        // Language is static and the Spanish test changes it, so it is reset here for the tests
        // that follow.
        PosConfig.Language = "en";
        server.stop();
    }

    private static void awaitToast(String text) {
        Run.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cashierCardOpensTheSellingScreenWithPagesAndFunctions() {
        // Card 300000 logs in and becomes the global cashier.
        MainPOS pos = Run.sell(server, "300000").get();
        assertEquals("300000", PosConfig.glb_Cashier.cardNro);
        String screen = Run.lines(pos.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Charge $10") && screen.contains("Card Transfer"));
    }

    @Test
    public void refusedOrInvalidCardsStayOnTheLoginScreenWithTheReason() {
        LoginActivity login = Run.login(server, "en").get();
        // Each card is refused for a different reason, checked in turn as the latest toast.
        Swipe.swipe("300001");
        awaitToast("No open treasury session");
        Swipe.swipe("300002");
        awaitToast("Invalid treasury cashier ID");
        Swipe.swipe("399999");
        awaitToast("#: 399999 - Invalid credentials");
        // No refusal sets a cashier, and none starts the next screen.
        assertNull(PosConfig.glb_Cashier);
        Swipe.swipeTrack(Swipe.track1("XX", 300000));
        awaitToast("Invalid card");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutAReaderNameTheLoginScreenSaysSoAndCloses() {
        // The reader is plugged in and the device activated before the reader name is cleared, so
        // only the missing name stops the login screen.
        Swipe.plugReader();
        Run.activation(Run.start(server, "pos01").get());
        PosConfig.USB_READER_NAME = null;
        PosConfig.Language = "en";
        // Built directly, with no swipe, to see what the screen shows on create.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String screen = Run.lines(login.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Card reader disabled") && screen.contains("No card reader configured"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void spanishShowsTheLoginTextsInSpanish() {
        Run.login(server, "es");
        Swipe.swipe("300001");
        awaitToast("No hay ninguna sesión de tesorería abierta");
        // The loading dialog's title follows the language too.
        assertEquals("Cargando datos", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
