// Stand-in for the Datacap NETePay card-processor host.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the Datacap NETePay host that the DSI library (com.dsi.client.lib.EpaySession)
 * reaches over TCP on 127.0.0.1 at the library's port (Hosts.DEFAULT_PORT): it greets with an RSA
 * public key blob and a challenge, checks the client's challenge answer and answers the client's
 * own challenge (both with the library's challenge encoder), unwraps the client's RC4 session key
 * with its private key, decrypts the flattened request and replies with an RStream XML encrypted
 * with that key. Sale, Return and VoidSaleByRecordNo follow the stand-in's card-processor rule
 * (StandInServer.cardTrade).
 */
public class NetePayHost {

    private static final char STX = 2, ETX = 3, DC1 = 17, DC2 = 18, FS = 28, RS = 30, US = 31;

    private final StandInServer server;
    private final ServerSocket socket;
    private final KeyPair keys;

    public NetePayHost(StandInServer server) throws IOException {
        this.server = server;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        // The host listens only on the loopback address at the library's fixed default port, so
        // construction fails with an IOException if that port is taken, and a single daemon thread
        // serves one connection at a time.
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), com.dsi.client.lib.Hosts.DEFAULT_PORT));
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    s.setSoTimeout(20000);
                    session(s.getInputStream(), s.getOutputStream());
                } catch (Exception e) {
                    // the client went away or sent a bad frame: wait for the next one
                }
            }
        }, "NetePayHost");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void session(InputStream in, OutputStream out) throws Exception {
        String challenge = hex(random(16));
        send(out, "CONNECTED to DSI_IP NETePay stand-in\r\nPassword ?" + DC1 + hex(publicKeyBlob()) + DC2 + RS + challenge + US);

        String login = read(in); // FS 'M' RS answer US DC1 clientChallenge DC2
        String answer = login.substring(login.indexOf(RS) + 1, login.indexOf(US));
        String clientChallenge = login.substring(login.indexOf(DC1) + 1, login.indexOf(DC2));
        if (!answer.equals(encode(challenge))) {
            send(out, STX + "Login Failed.");
            return;
        }
        send(out, STX + "Login Verified." + RS + encode(clientChallenge) + US);

        String tran = read(in); // userTrace FS "M00" STX hex(RC4 request) DC1 hex(SIMPLEBLOB) DC2
        byte[] blob = unhex(tran.substring(tran.indexOf(DC1) + 1, tran.indexOf(DC2)));
        byte[] wrapped = java.util.Arrays.copyOfRange(blob, 12, blob.length);
        reverse(wrapped);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        SecretKeySpec key = new SecretKeySpec(rsa.doFinal(wrapped), "RC4");
        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.DECRYPT_MODE, key);
        String request = new String(rc4.doFinal(unhex(tran.substring(tran.indexOf(STX) + 1, tran.indexOf(DC1)))),
                StandardCharsets.ISO_8859_1);

        Map<String, String> q = new HashMap<String, String>();
        for (String field : request.split(String.valueOf(FS))) {
            int eq = field.indexOf('=');
            if (eq > 0) q.put(field.substring(0, eq), field.substring(eq + 1));
        }
        String reply = reply(q, tran.substring(0, Math.max(0, tran.indexOf(FS))));
        rc4.init(Cipher.ENCRYPT_MODE, key);
        send(out, FS + "M01" + STX + hex(rc4.doFinal(reply.getBytes(StandardCharsets.ISO_8859_1))));
    }

    private String reply(Map<String, String> q, String userTrace) throws JSONException {
        String tranCode = q.getOrDefault("TranCode", "");
        double amount = Double.parseDouble(q.getOrDefault("Purchase", "0"));
        String invoice = q.getOrDefault("InvoiceNo", "");
        JSONObject t;
        if (tranCode.equals("VoidSaleByRecordNo")) {
            t = server.cardTrade("datacap", "Void", amount, invoice, "", q.getOrDefault("RecordNo", ""));
        } else if (tranCode.equals("Sale") || tranCode.equals("Return")) {
            // card data: the account number, else the swiped track 2's, else the reader's encrypted block
            String acct = q.getOrDefault("AcctNo", q.getOrDefault("Track2", q.getOrDefault("EncryptedBlock", "")).split("=")[0]);
            String masked = acct.length() < 4 ? "" : acct.substring(0, acct.length() - 4).replaceAll(".", "X") + acct.substring(acct.length() - 4);
            t = server.cardTrade("datacap", tranCode, amount, invoice, masked, null);
        } else {
            return "<RStream><CmdResponse><ResponseOrigin>Server</ResponseOrigin><DSIXReturnCode>003011</DSIXReturnCode>"
                    + "<CmdStatus>Error</CmdStatus><TextResponse>Unsupported TranCode " + xml(tranCode)
                    + "</TextResponse><UserTraceData>" + xml(userTrace) + "</UserTraceData></CmdResponse></RStream>";
        }
        // Approval comes from cardTrade's local rule, where status 3 means approved, not from a
        // processor's authorization as on the real host; a declined reply leaves AcqRefData and
        // RecordNo empty and Authorize at 0.00.
        boolean ok = t.getInt("status") == 3;
        String purchase = String.format(Locale.US, "%.2f", amount);
        return "<RStream><CmdResponse><ResponseOrigin>Processor</ResponseOrigin><DSIXReturnCode>000000</DSIXReturnCode>"
                + "<CmdStatus>" + (ok ? "Approved" : "Declined") + "</CmdStatus><TextResponse>"
                + xml(ok ? "AP" : t.getString("reason")) + "</TextResponse><UserTraceData>" + xml(userTrace)
                + "</UserTraceData></CmdResponse><TranResponse><MerchantID>" + xml(q.getOrDefault("MerchantID", ""))
                + "</MerchantID><AcctNo>" + xml(t.getString("acct")) + "</AcctNo><CardType>" + xml(t.getString("cardType"))
                + "</CardType><TranCode>" + xml(tranCode) + "</TranCode><AuthCode>" + xml(t.optString("authCode"))
                + "</AuthCode><CaptureStatus>" + (ok ? "Captured" : "") + "</CaptureStatus><RefNo>"
                + xml(q.getOrDefault("RefNo", "")) + "</RefNo><InvoiceNo>" + xml(invoice) + "</InvoiceNo><Amount><Purchase>"
                + purchase + "</Purchase><Authorize>" + (ok ? purchase : "0.00") + "</Authorize></Amount><AcqRefData>"
                + (ok ? String.valueOf(t.getInt("id")) : "") + "</AcqRefData><RecordNo>" + (ok ? String.valueOf(t.getInt("id")) : "")
                + "</RecordNo></TranResponse></RStream>";
    }

    /** The answer to a challenge: the DSI library's own challenge encoder, as both ends share it. */
    private static String encode(String challenge) throws Exception {
        Class<?> c = Class.forName("com.dsi.client.lib.ChallengeEncoder");
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        Method m = c.getDeclaredMethod("encryptChallenge", String.class);
        m.setAccessible(true);
        return (String) m.invoke(k.newInstance(), challenge);
    }

    /** CryptoAPI PUBLICKEYBLOB: header, "RSA1", bit length, exponent, modulus least significant byte first. */
    private byte[] publicKeyBlob() {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        int bits = pub.getModulus().bitLength();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0x06, 0x02, 0x00, 0x00, 0x00, (byte) 0xA4, 0x00, 0x00, 'R', 'S', 'A', '1'}, 0, 12);
        le(b, bits);
        le(b, pub.getPublicExponent().intValue());
        byte[] mod = unsigned(pub.getModulus(), bits / 8);
        reverse(mod);
        b.write(mod, 0, mod.length);
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v) {
        for (int i = 0; i < 4; i++) b.write((v >> (8 * i)) & 0xff);
    }

    private static byte[] unsigned(BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, raw.length);
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }

    private static void reverse(byte[] b) {
        for (int i = 0; i < b.length / 2; i++) {
            byte x = b[i];
            b[i] = b[b.length - 1 - i];
            b[b.length - 1 - i] = x;
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static void send(OutputStream out, String frame) throws IOException {
        out.write((frame + ETX).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One client frame, up to ETX (not kept). */
    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != ETX) sb.append((char) c);
        if (c == -1) throw new IOException("connection closed");
        return sb.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
