/*
 * Tests the support dialog behind LoginActivity's send_logs menu item, with a StandInServer as the
 * ticket and upload endpoint. Before each test, setUp starts the server, points PosConfig's static
 * ticket and upload URLs at it and logs in. A test fills txt_support_detail, clicks send, polls
 * with Run.until for the toast that marks the outcome, and then checks server.tickets() or the
 * chooser intent the activity started. Some tests reassign PosConfig's static fields themselves.
 */
package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.fragments.SubmitZendeskTicket;
import dcs.mPOS.usbReader.SingletonReader;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTicketTest {

    private StandInServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        PosConfig.ZENDESK_URL = "http://127.0.0.1:" + server.port() + "/api/v2/tickets.json";
        PosConfig.ZENDESK_URL_UPLOAD = "http://127.0.0.1:" + server.port() + "/api/v2/uploads.json?filename=";
        login = Run.login(server, "en").get();
    }

    @After
    public void tearDown() {
        // SingletonReader keeps a static instance, so it is closed here to keep one test's reader
        // out of the next.
        SingletonReader.close();
        server.stop();
    }

    /** Opens the menu's send_logs and returns the support dialog's view. */
    private View ticketDialog() {
        shadowOf(login).clickMenuItem(R.id.send_logs);
        // The dialog fragment is not found right after the click, so the lookup is polled until it
        // appears.
        Run.until(() -> login.getSupportFragmentManager().findFragmentByTag("ZendeskTicket") != null);
        return ((SubmitZendeskTicket) login.getSupportFragmentManager().findFragmentByTag("ZendeskTicket")).getView();
    }

    private static void send(View dialog, String text) {
        ((EditText) dialog.findViewById(R.id.txt_support_detail)).setText(text);
        // The click only starts the send; its result arrives later as a toast, which the callers
        // wait for.
        dialog.findViewById(R.id.btn_support_sendEmail).performClick();
    }

    /** The e-mail the screen offers to send, through the chooser. */
    private Intent mail() {
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail intent itself travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aTicketReachesTheStandInWithTheLogAttached() throws Exception {
        send(ticketDialog(), "Printer jams");
        Run.until(() -> "Support ticket created".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject ticket = server.tickets().get(0);
        // ticket.toString() is the failure message, so a failing run shows the whole ticket JSON.
        assertTrue(ticket.toString(), ticket.getString("description").contains("Printer jams") && ticket.getString("subject").contains("mPos01"));
        JSONObject log = ticket.getJSONArray("uploadedFiles").getJSONObject(0);
        // The first upload must be the log file, and its content must include the log entry for
        // submitting the ticket.
        assertTrue(log.toString(), log.getString("fileName").startsWith("mPos01_log_") && log.getString("content").contains("Submit Zendesk Ticket"));
    }

    @Test
    public void aTicketStillSentAfterTheDialogIsClosedIsCreated() throws Exception {
        send(ticketDialog(), "Printer jams");
        // The user leaves the dialog, as Back does, while the request is still running.
        ((SubmitZendeskTicket) login.getSupportFragmentManager().findFragmentByTag("ZendeskTicket")).dismiss();
        Run.until(() -> "Support ticket created".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.tickets().size());
    }

    @Test
    public void anEmptyDescriptionIsRefused() throws Exception {
        View dialog = ticketDialog();
        send(dialog, "");
        Run.until(() -> "Please describe the problem".equals(ShadowToast.getTextOfLatestToast()));
        // A refused send leaves the button enabled so the user can retry, and nothing reaches the
        // server.
        assertTrue(dialog.findViewById(R.id.btn_support_sendEmail).isEnabled());
        assertTrue(server.tickets().isEmpty());
    }

    @Test
    public void aFailedTicketOrNoSupportAddressSendsTheLogsByEmail() {
        // A URL the test expects to fail, as the toast checked next confirms; the app must then
        // fall back to e-mail.
        PosConfig.ZENDESK_URL = "http://127.0.0.1:" + server.port() + "/api/v2/closed.json";
        send(ticketDialog(), "Printer jams");
        Run.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not create the ticket"));
        // After the failure, the mail goes to SUPPORT_DEFAULT_EMAIL as its only recipient.
        assertEquals(Arrays.asList(PosConfig.SUPPORT_DEFAULT_EMAIL), Arrays.asList(mail().getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // With no support address, send_logs goes straight to the mail chooser, and that mail
        // carries the log as EXTRA_STREAM.
        PosConfig.SUPPORT_EMAIL = null;
        shadowOf(login).clickMenuItem(R.id.send_logs);
        assertTrue(mail().hasExtra(Intent.EXTRA_STREAM));
    }
}
