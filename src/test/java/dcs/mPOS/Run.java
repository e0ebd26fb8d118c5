package dcs.mPOS;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dcs.mPOS.class_folder.PosConfig;
import standin.StandInServer;

/** Test helper: drives the app as a user would, against the stand-in servers. */
public final class Run {

    private Run() {}

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text into the latest input dialog and presses OK. */
    public static void answer(String text) {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a new input dialog whose title holds the text. */
    public static void awaitDialog(String title) {
        until(() -> dialog() != null && dialog().isShowing() && String.valueOf(shadowOf(dialog()).getTitle()).toLowerCase().contains(title.toLowerCase()));
    }

    /** Connects the device to Wi-Fi, as a POS on the shop's network is. */
    public static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * Starts the app at its launcher on a device whose Android id is given, and answers the
     * server address dialogs with the stand-in's address.
     */
    public static ActivityController<MainActivity> start(StandInServer server, String androidId) {
        // A new process: the file provider forgets the file folders of the tests before.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        PosConfig.SERVER_URL = null;
        wifiOn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        awaitDialog("IP");
        answer("127.0.0.1");
        awaitDialog("Port");
        answer(String.valueOf(server.port()));
        return c;
    }

    /** Runs the start chain until the licence gate shows its activation dialog. */
    public static DialogFragment activation(MainActivity a) {
        until(() -> a.getSupportFragmentManager().findFragmentByTag("RequestActivation") != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("RequestActivation");
    }

    /**
     * Runs the start on the registered device up to the licence gate, then opens the screen the
     * language buttons lead to, in this language, with the card reader plugged in.
     */
    public static ActivityController<LoginActivity> login(StandInServer server, String language) {
        Swipe.plugReader();
        activation(start(server, "pos01").get());
        PosConfig.Language = language;
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Logs the cashier in by card and opens the selling screen the login starts. */
    public static ActivityController<MainPOS> sell(StandInServer server, String cashierCard) {
        login(server, "en");
        Swipe.swipe(cashierCard);
        return Robolectric.buildActivity(MainPOS.class, next(MainPOS.class)).setup();
    }

    /** Waits for the screen to start an activity of this class and returns its intent. */
    public static Intent next(Class<?> screen) {
        Intent[] in = new Intent[1];
        until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) in[0] = i;
            return in[0] != null;
        });
        return in[0];
    }

    /** The texts the screen shows, view by view. */
    public static List<String> lines(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(lines(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
