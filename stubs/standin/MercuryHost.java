// Stand-in for the Mercury card processor's HTTPS API.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the Mercury card processor's HTTPS JSON API that Mercury_cc posts to:
 * POST /Credit/Sale, /Credit/Return and /VoidSaleByRecordNo with an "Authorization: Basic
 * base64(merchant:password)" header. Its certificate is made with the JDK's keytool at the first
 * start; the run trusts it through javax.net.ssl.trustStore, which is set here unless the run set
 * it already. Approval follows the stand-in's card-processor rule (StandInServer.cardTrade).
 */
public class MercuryHost {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static File keyStore;

    private final HttpsServer https;
    private final StandInServer server;

    public MercuryHost(StandInServer server) throws IOException {
        this.server = server;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    static synchronized SSLContext sslContext() throws IOException {
        try {
            if (keyStore == null) {
                // The certificate is self-signed and made with keytool on first use in a temporary
                // folder, valid for two days, and the run's default trust store is pointed at it
                // unless the run already set one; the real Mercury host instead presents a
                // certificate that the platform's default trust store already accepts.
                File f = new File(Files.createTempDirectory("mercury").toFile(), "mercury.p12");
                Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "mercury", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", f.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0 || !f.isFile()) throw new IOException("keytool failed");
                keyStore = f;
                if (System.getProperty("javax.net.ssl.trustStore") == null) {
                    System.setProperty("javax.net.ssl.trustStore", f.getPath());
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                    System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
                }
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String out;
        try {
            JSONObject q = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(ex.getRequestMethod())
                    || !(path.equals("/Credit/Sale") || path.equals("/Credit/Return") || path.equals("/VoidSaleByRecordNo"))) {
                status = 404;
                out = "{\"message\":\"No such resource " + path + "\"}";
            } else if (!server.cardMerchant(credentials(ex.getRequestHeaders().getFirst("Authorization")))) {
                status = 401;
                out = "{\"message\":\"Authorization has been denied for this request.\"}";
            } else {
                out = reply(path, q).toString();
            }
        } catch (JSONException e) {
            status = 400;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** "merchant:password" of a Basic header, or null. */
    private static String credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONObject reply(String path, JSONObject q) throws JSONException {
        double amount = Double.parseDouble(q.optString("Purchase", "0"));
        JSONObject t;
        String tranCode;
        if (path.equals("/VoidSaleByRecordNo")) {
            tranCode = "VoidSaleByRecordNo";
            t = server.cardTrade("mercury", "Void", amount, q.optString("InvoiceNo"), "", q.optString("RecordNo"));
        } else {
            tranCode = path.endsWith("Sale") ? "Sale" : "Return";
            // The card data is the reader's MagneSafe block; a keyed entry carries none.
            // A JSON null counts as missing (optString would give the text "null").
            String block = q.isNull("EncryptedBlock") ? "" : q.optString("EncryptedBlock");
            String key = q.isNull("EncryptedKey") ? "" : q.optString("EncryptedKey");
            t = server.cardTrade("mercury", tranCode, amount, q.optString("InvoiceNo"),
                    block.isEmpty() || key.isEmpty() ? "" : server.cardNumber(), null);
        }
        // Approval comes from cardTrade's local rule, where status 3 means approved, not from an
        // authorization by the card issuer as on the real host.
        boolean ok = t.getInt("status") == 3;
        JSONObject r = new JSONObject().put("CmdStatus", ok ? "Approved" : "Declined")
                .put("TextResponse", ok ? "AP" : t.getString("reason")).put("TranCode", tranCode)
                .put("InvoiceNo", q.optString("InvoiceNo")).put("RefNo", q.optString("RefNo"))
                .put("Purchase", String.format(java.util.Locale.US, "%.2f", amount))
                .put("AcctNo", t.getString("acct")).put("CardType", t.getString("cardType"));
        if (ok) r.put("AuthCode", t.getString("authCode")).put("RecordNo", String.valueOf(t.getInt("id")))
                .put("AcqRefData", String.valueOf(t.getInt("id")));
        return r;
    }
}
