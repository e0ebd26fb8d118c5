/*
 * Starts MainActivity as different devices against a StandInServer and checks the startup path. It
 * covers parameter and paymode loading, pairing for a new device, stopping for a disabled one, and
 * the activation dialog that holds the app at the gate. Most tests reach that dialog through
 * Run.activation, then check that the language button stays off behind it. Others cover the
 * dialog's copy and email buttons, the log-sharing menu and the lost-WiFi notice.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import dcs.mPOS.class_folder.PosConfig;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the txterror view, where the startup messages checked below appear.
     */
    private static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.txterror)).getText().toString();
    }

    @Test
    public void registeredDeviceLoadsParametersAndPaymodesAndStopsAtTheActivationDialog() {
        MainActivity a = Run.start(server, "pos01").get();
        // The device is registered, so startup runs through the parameters up to the activation
        // dialog.
        DialogFragment gate = Run.activation(a);
        assertTrue(status(a), status(a).contains("Device Name: mPos01"));
        assertTrue(status(a), status(a).contains("Parameters Loaded"));
        // The parameters set the card prefix, and the paymodes keep their order: Cash first,
        // Refund Voucher last.
        assertEquals("ST", PosConfig.PREFIX);
        assertEquals("Cash", PosConfig.glb_lstPaymodes.get(0).name);
        assertEquals("Refund Voucher", PosConfig.glb_lstPaymodes.get(PosConfig.glb_lstPaymodes.size() - 1).name);
        String key = ((TextView) gate.getDialog().findViewById(R.id.lbl_activation_key)).getText().toString();
        // The key shown must be at least 20 uppercase hex characters.
        assertTrue(key, key.matches("[0-9A-F]{20,}"));
        // The language button stays off while activation is pending.
        assertFalse(a.findViewById(R.id.btnEn).isEnabled());
    }

    @Test
    public void secondScreenWithoutAddressStillLoadsTheParameters() throws Exception {
        // A blank address and port for the second screen disable it without stopping the parameter
        // load.
        server.config("secondScreen", "IP", "");
        server.config("secondScreen", "PORT", "");
        MainActivity a = Run.start(server, "pos01").get();
        Run.activation(a);
        assertTrue(status(a), status(a).contains("Parameters Loaded"));
        assertFalse(PosConfig.SECONDSCREEN_ENABLED);
    }

    @Test
    public void newDeviceRefusesAShortPairCodeThenPairsWithAGoodOne() {
        MainActivity a = Run.start(server, "pos02").get();
        // An unknown device is asked for a pairing code; 5 characters are refused because 6 is the
        // minimum, and a 6-character code pairs it.
        Run.awaitDialog("pairing code");
        Run.answer("12345");
        Run.awaitDialog("at least 6 characters");
        Run.answer("246810");
        Run.activation(a);
        assertTrue(status(a), status(a).contains("Device Name: mPos02"));
    }

    @Test
    public void disabledDeviceStopsWithItsMessage() {
        MainActivity a = Run.start(server, "pos04").get();
        Run.until(() -> status(a).contains("Program Stop"));
        assertTrue(status(a).contains("Device is Disabled From Server"));
        // A disabled device stops before the activation dialog is ever added.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("RequestActivation"));
    }

    @Test
    public void activationKeyIsCopiedAndEmailed() {
        MainActivity a = Run.start(server, "pos01").get();
        DialogFragment gate = Run.activation(a);
        String key = ((TextView) gate.getDialog().findViewById(R.id.lbl_activation_key)).getText().toString();
        gate.getDialog().findViewById(R.id.btn_activation_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the shown key on the clipboard.
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        gate.getDialog().findViewById(R.id.btn_activation_sendEmail).performClick();
        // Email starts a chooser for a result; the mail intent is inside it as EXTRA_INTENT, and
        // its text ends with the key.
        Intent mail = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Key: " + key));
    }

    @Test
    public void typedActivationCodeIsRefused() {
        MainActivity a = Run.start(server, "pos01").get();
        DialogFragment gate = Run.activation(a);
        ((EditText) gate.getDialog().findViewById(R.id.txtActivationCode)).setText("0A1B2C3D4E5F");
        gate.getDialog().findViewById(R.id.btn_activation_ok).performClick();
        Run.until(() -> status(a).contains("Activation Failed. Program Aborted"));
        assertEquals("Activation Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.btnEn).isEnabled());
    }

    @Test
    public void logoAndCardAuthorizerLoadBehindTheGateWithoutEnablingTheLanguages() {
        MainActivity a = Run.start(server, "pos01").get();
        Run.activation(a);
        // The ticket logo and the credit card authorizer both finish loading while the dialog
        // still keeps the languages off.
        a.getPrinterLogo();
        Run.until(() -> status(a).contains("Credit card authorizer started"));
        assertTrue(PosConfig.IMG_TICKET.getWidth() > 0);
        assertFalse(a.findViewById(R.id.btnEn).isEnabled());
    }

    @Test
    public void sendLogsSharesTheLogFileWithTheSupportAddress() {
        MainActivity a = Run.start(server, "pos01").get();
        Run.activation(a);
        shadowOf(a).clickMenuItem(R.id.send_logs);
        // The latest toast is the failure message, so if sharing is refused the reason shows up.
        assertNotNull(ShadowToast.getTextOfLatestToast(), shadowOf(a).peekNextStartedActivityForResult());
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail goes to the default support address, with the log file attached through the
        // app's file provider.
        assertEquals(PosConfig.SUPPORT_DEFAULT_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mPos.fileProvider", log.getAuthority());
        assertTrue(log.getPath(), log.getPath().contains("mPos: mPos01_mPOS_"));
    }

    @Test
    public void lostWifiShowsItsNotice() {
        // A disconnected WiFi state, in the form a network-state broadcast carries it.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        // The broadcast is delivered on the main looper, so the looper is idled before the toast
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WiFi Connection Lost", ShadowToast.getTextOfLatestToast());
    }
}
