package com.dsi.client.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import IDTech.MSR.uniMag.uniMagReader;
import dcs.mPOS.Run;
import dcs.mPOS.ShadowUsbIn;
import dcs.mPOS.Swipe;
import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.creditCard.NetePay_cc;
import jp.co.casio.caios.framework.device.SerialCom;
import standin.NetePayHost;
import standin.StandInServer;

/**
 * The DSI library's card devices: each reads a card through its stand-in and the sale goes through
 * ClientActivity.processTransaction, as NetePay_cc sends it, to the NETePay stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DsiDevicesTest {

    private static final char FS = 28;
    private StandInServer server;
    private NetePayHost host;
    private Activity activity;
    private volatile boolean padOn;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        host = new NetePayHost(server);
        ClientActivity.instance = null;
        UniMagII.instance = null;
        ReflectionHelpers.setStaticField(MTAudio.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientActivity.getInstance(activity); // made on the main thread, as NetePay_cc makes it
        Run.wifiOn();
        SerialCom.takeWritten();
    }

    @After
    public void tearDown() {
        padOn = false;
        host.stop();
        server.stop();
    }

    /** UniMag II: the setup finds the app's reader configuration, and a swipe's encrypted block is sold. */
    @Test
    public void audioJackReaders() throws Exception {
        assertTrue(call(admin("UniMagIIDsi")).contains("<CmdStatus>Success</CmdStatus>"));
        FutureTask<String> sale = start(sale("UniMagIIDsi", "12.00"));
        byte[] frame = uniMagFrame(";4111********1111=2512?");
        Run.until(() -> uniMagReader.swipeCard((byte) 0, frame));
        String reply = await(sale);
        assertTrue(reply, reply.contains("<CmdStatus>Approved</CmdStatus>"));
        assertTrue(last().getString("acct").endsWith("B6B7")); // the encrypted block reached the host
        // the uDynamo audio reader's path ends unwritten in the library
        assertEquals("not coded", call(admin("MTUDYNAMOAUDIO")));
    }

    /** Casio serial SecureMag, on a host that a Tran device lookup finds (UDP through the Wi-Fi broadcast). */
    @Test
    public void casioSecureMagThroughTran() throws Exception {
        SerialCom.feed(new byte[] {6});
        assertEquals("OK", call(admin("UniMagSecureMagDsi")));
        assertArrayEquals(new byte[] {2, 83, 19, 1, 50, 3, 114}, SerialCom.takeWritten());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; dhcp.netmask = -1; // 127.0.0.1, which is then the broadcast address
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (DatagramSocket tran = new DatagramSocket(9001, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    tran.receive(p);
                    byte[] r = (new String(p.getData(), 0, p.getLength()) + " is at:127.0.0.1").getBytes();
                    tran.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // the socket closed
                }
            });
            answer.start();
            FutureTask<String> sale = start(sale("UniMagSecureMagDsi", "15.00")
                    .replace("<IpAddress>127.0.0.1</IpAddress>", "<TranDeviceID>TRAN7</TranDeviceID>"));
            SerialCom.feed(casioFrame(";4111********1111=2512?"));
            String reply = await(sale);
            assertTrue(reply, reply.contains("<CmdStatus>Approved</CmdStatus>"));
            assertTrue(last().getString("acct").endsWith("B6B7"));
        }
    }

    /** A Casio SecureMag sale sent before its setup is refused at once: no reader to read from. */
    @Test
    public void casioSaleBeforeSetupIsRefused() throws Exception {
        String reply = call(sale("UniMagSecureMagDsi", "15.00"));
        assertTrue(reply, reply.contains("<TextResponse>Failed to Initialize Reader</TextResponse>"));
    }

    /** Verifone MX915 PIN pad on the serial port: setup, then a swiped sale. */
    /** A server that takes the connection and sends nothing is reported down after a wait, not waited on for ever. */
    @Test
    public void aPingedServerThatSendsNothingCountsAsDown() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<Boolean> ping = new FutureTask<>(() -> Hosts.connectServerOk(silent.getInetAddress(), silent.getLocalPort()));
            new Thread(ping).start();
            assertFalse(ping.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void verifoneMx915() throws Exception {
        pinPad();
        assertTrue(call(admin("VERIFONEMX915")).contains("<JOY/>"));
        String reply = call(sale("VERIFONEMX915", "20.00"));
        assertTrue(reply, reply.contains("<CmdStatus>Approved</CmdStatus>"));
        assertEquals("XXXXXXXXXXXX1111", last().getString("acct"));
    }

    /** NetePay_cc's init with no SureSwipe reader plugged in fails: the authorizer is not ready for a sale. */
    @Test
    public void netePayInitFailureLeavesAuthorizerNotReady() throws Exception {
        List<String> replies = new ArrayList<>();
        NetePay_cc netePay = netePay(new CCTransaction(), replies);
        netePay.initReader();
        assertFalse(netePay.isAuthorizerReady());
        assertEquals("false NetEpay Authorizator Initialization Failed", replies.get(0));
    }

    /** A NetePay_cc void approved, then one whose library call throws: the second is a failure, not the first reply again. */
    @Test
    public void netePayLibraryErrorIsNoApproval() throws Exception {
        CCTransaction tran = voidOf(approvedSale());
        List<String> replies = new ArrayList<>();
        NetePay_cc netePay = netePay(tran, replies);
        netePay.voidSaleByRecordNo();
        Run.until(() -> replies.size() == 1);
        assertTrue(replies.get(0), replies.get(0).startsWith("true"));
        tran.readerType = 2; // no reader of that type: the library gets no request and throws
        netePay.voidSaleByRecordNo();
        Run.until(() -> replies.size() == 2);
        assertTrue(replies.get(1), replies.get(1).startsWith("false"));
    }

    /** A NetePay_cc void on a device whose locale writes a decimal comma: the amount still reaches the host. */
    @Test
    public void netePayVoidAmountUnderCommaLocale() throws Exception {
        JSONObject sale = approvedSale();
        List<String> replies = new ArrayList<>();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            netePay(voidOf(sale), replies).voidSaleByRecordNo();
            Run.until(() -> replies.size() == 1);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(replies.get(0), replies.get(0).startsWith("true"));
        assertEquals(3, last().getInt("status")); // the void, approved for the sale's 20.00
    }

    /** A NetePay_cc manual sale, the card typed in the library's dialog, goes out with its own invoice and reference. */
    @Test
    public void netePayManualSaleCarriesItsInvoice() throws Exception {
        CCTransaction tran = new CCTransaction();
        tran.amount = 12;
        tran.invoiceNro = tran.refNro = "7001";
        tran.operatorID = "5";
        List<String> replies = new ArrayList<>();
        netePay(tran, replies).processTransactionManual(tran);
        Run.awaitDialog("Enter Card Info");
        AlertDialog d = Run.dialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ReflectionHelpers.<Handler>getField(d, "mHandler").post(() -> { // the library's thread
            ((TextView) form.getChildAt(0)).setText("4111111111111111");
            ((TextView) form.getChildAt(1)).setText("1226");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        Run.until(() -> replies.size() == 1);
        assertTrue(replies.get(0), replies.get(0).startsWith("true"));
        assertEquals("7001", last().getString("invoice"));
        assertEquals("7001", new JSONObject(replies.get(0).substring(5)).getString("RefNo"));
    }

    /** A NetePay_cc sale swiped on the SureSwipe reader goes out with its own reference. */
    @Test
    public void netePaySaleCarriesItsReference() throws Exception {
        Swipe.plugReader();
        CCTransaction tran = new CCTransaction();
        tran.amount = 12;
        tran.invoiceNro = tran.refNro = "7002";
        List<String> replies = new ArrayList<>();
        int opened = ShadowUsbIn.opened();
        netePay(tran, replies).initReader();
        Run.until(() -> ShadowUsbIn.opened() > opened); // the library opened its reader for the sale
        byte[] swipe = new byte[337]; // a swipe record: track 2 in the second 110-byte block after a 7-byte header
        byte[] t2 = ";4111111111111111=2512101?".getBytes();
        swipe[4] = (byte) t2.length;
        System.arraycopy(t2, 0, swipe, 117, t2.length);
        ShadowUsbIn.present(swipe);
        Run.until(() -> replies.size() == 2); // the init, then the sale
        assertTrue(replies.get(1), replies.get(1).startsWith("true"));
        assertEquals("7002", new JSONObject(replies.get(1).substring(5)).getString("RefNo"));
    }

    // ------------------------------------------------------------------ requests, as NetePay_cc writes them

    private static String admin(String device) {
        return "<?xml version=\"1.0\"?><TStream><Admin><IpPort>9000</IpPort><IpAddress>127.0.0.1 </IpAddress>"
                + "<MerchantID>M1 </MerchantID><TerminalID>T1 </TerminalID><TranCode>SecureDeviceInit</TranCode>"
                + "<PadType>None</PadType><TranType>Setup</TranType><SecureDevice>" + device
                + "</SecureDevice><ComPort>1</ComPort></Admin></TStream>";
    }

    private static String sale(String device, String amount) {
        return "<?xml version=\"1.0\"?><TStream><Transaction><IpAddress>127.0.0.1</IpAddress><MerchantID>M1</MerchantID> "
                + "<Account><AcctNo>SecureDevice</AcctNo></Account><OperatorID>1</OperatorID><TranType>Credit</TranType>"
                + "<CardType>VISA</CardType><TranCode>Sale</TranCode><SecureDevice>" + device + "</SecureDevice>"
                + "<ComPort>1</ComPort><OperatorID>1</OperatorID><InvoiceNo>7</InvoiceNo><RefNo>100001</RefNo>"
                + "<PartialAuth>Allow</PartialAuth><Amount><Purchase>" + amount + "</Purchase></Amount>"
                + "<UserTraceData>mPos</UserTraceData></Transaction></TStream>";
    }

    /** A 20.00 sale approved through the MX915: the host's trade. */
    private JSONObject approvedSale() throws Exception {
        pinPad();
        call(admin("VERIFONEMX915"));
        assertTrue(call(sale("VERIFONEMX915", "20.00")).contains("<CmdStatus>Approved</CmdStatus>"));
        return last();
    }

    /** The void of this trade, as RollBack_cc_payments fills it for NetePay_cc. */
    private static CCTransaction voidOf(JSONObject trade) throws Exception {
        CCTransaction tran = new CCTransaction();
        tran.amount = trade.getDouble("amount");
        tran.invoiceNro = trade.getString("invoice");
        tran.refNro = "100001";
        tran.recordNo = String.valueOf(trade.getInt("id"));
        tran.laneID = "T1";
        tran.readerType = 1;
        return tran;
    }

    /** NetePay_cc as the app makes it, on the NETePay stand-in; each reply it reports is added to replies. */
    private NetePay_cc netePay(CCTransaction tran, List<String> replies) {
        PosConfig.CREDITCARD_IPADDRESS = "127.0.0.1";
        PosConfig.CREDITCARD_PORT = Hosts.DEFAULT_PORT;
        PosConfig.CREDITCARD_MERCHANTID = "M1";
        PosConfig.CREDITCARD_TERMINALID = "T1";
        NetePay_cc netePay = new NetePay_cc(activity, tran);
        netePay.SetDcsAuthorizationListener((ok, response) -> replies.add(ok + " " + response));
        return netePay;
    }

    private FutureTask<String> start(String xml) {
        FutureTask<String> f = new FutureTask<>(() -> ClientActivity.getInstance(activity).processTransaction(xml, null, "Yipee"));
        new Thread(f).start();
        return f;
    }

    private static String await(FutureTask<String> f) throws Exception {
        Run.until(f::isDone);
        return f.get();
    }

    private String call(String xml) throws Exception { return await(start(xml)); }

    private JSONObject last() throws Exception { // the host's last card trade
        List<JSONObject> all = server.cardTransactions();
        return all.get(all.size() - 1);
    }

    // ------------------------------------------------------------------ the devices

    /** UniMag frame: header, clear track 2, its encrypted block (…B6B7), the key serial number, LRC, checksum, spare. */
    private static byte[] uniMagFrame(String t2) {
        int enc = (t2.length() + 7) / 8 * 8, n = 10 + t2.length() + enc + 10 + 3;
        byte[] b = new byte[n];
        b[1] = (byte) (n - 6);
        b[3] = (byte) 0x80; b[6] = (byte) t2.length(); b[9] = 2; // format, clear track 2 size, encrypted track 2
        System.arraycopy(t2.getBytes(), 0, b, 10, t2.length());
        for (int i = 0; i < enc; i++) b[10 + t2.length() + i] = (byte) (0xA0 + i);
        return seal(b);
    }

    /** Casio SecureMag frame: STX, header, masked track 2, encrypted block (…B6B7), hash, key serial number, LRC, checksum, ETX. */
    private static byte[] casioFrame(String t2) {
        int enc = (t2.length() + 7) / 8 * 8, n = 8 + t2.length() + enc + 20 + 10 + 3;
        byte[] b = new byte[n];
        b[0] = 2; b[1] = (byte) n;
        b[6] = (byte) t2.length();
        System.arraycopy(t2.getBytes(), 0, b, 8, t2.length());
        for (int i = 0; i < enc; i++) b[8 + t2.length() + i] = (byte) (0xA0 + i);
        for (int i = 0; i < 10; i++) b[n - 13 + i] = (byte) (0x90 + i);
        b[n - 1] = 3;
        return seal(b);
    }

    /** LRC and checksum over byte 3 up to the trailer, as both readers send them. */
    private static byte[] seal(byte[] b) {
        byte lrc = 0, sum = 0;
        for (int i = 3; i < b.length - 3; i++) { lrc ^= b[i]; sum += b[i]; }
        b[b.length - 3] = lrc;
        b[b.length - 2] = sum;
        return b;
    }

    /** Plays the MX915: acknowledges each framed command and answers it (CARD with a swiped track 2). */
    private void pinPad() {
        padOn = true;
        Thread pad = new Thread(() -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            while (padOn) {
                byte[] got = SerialCom.takeWritten();
                in.write(got, 0, got.length);
                byte[] b = in.toByteArray();
                int stx = -1, etx = -1;
                for (int i = 0; i < b.length; i++) {
                    if (b[i] == HexConst.STX && stx < 0) stx = i;
                    if (b[i] == HexConst.ETX && stx >= 0) { etx = i; break; }
                }
                if (etx < 0 || etx + 1 >= b.length) { Utils.waitQuiet(10); continue; }
                in.reset();
                in.write(b, etx + 2, b.length - etx - 2);
                String command = new String(b, stx + 1, etx - stx - 1).split(String.valueOf(FS))[0];
                String text = command.equals("CARD") ? "0" + FS + ";4111111111111111=2512101?" : "0";
                byte[] frame = new byte[text.length() + 4];
                frame[0] = HexConst.ACK;
                frame[1] = HexConst.STX;
                System.arraycopy(text.getBytes(), 0, frame, 2, text.length());
                frame[text.length() + 2] = HexConst.ETX;
                frame[text.length() + 3] = Utils.computeLrc(frame, 2, text.length() + 3);
                SerialCom.feed(frame);
            }
        });
        pad.setDaemon(true);
        pad.start();
    }
}
