// Stand-in for the servers the app talks to (back office, TPI, CAS, printer manager, support, CRM, booking).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for every server the mPOS app talks to, in one HTTP server on 127.0.0.1:
 * the back-office (DCS) server (POST /<command>, {header, body} envelope), the TPI game/roaming
 * engine (login, games/..., roaming/..., pos/zeroCardRange; {statusCode, body}), the CAS
 * control-access engine (/cas/...), the printer manager (/printerManager/order), Zendesk
 * (/api/v2/uploads.json, /api/v2/tickets.json) and the CRM / party-booking web hosts (any GET: a
 * page naming the path and query; the CRM pages are served over HTTPS too, on their own port with
 * MercuryHost's certificate, as the app builds https:// CRM addresses). Two TcpSink listeners
 * stand in for the TCP receipt printer and the second screen. State is held in memory, seeded
 * from standin-data.json.
 */
public class StandInServer {

    public static final String DEFAULT_DATA = "stubs/standin/standin-data.json";
    private static final String[] COUNTERS = {"credits", "bonus", "courtesy", "tickets", "minutes"};
    private static final String[] TPI = {"login", "games/getGamesFormPos", "games/virtualGame/login",
            "games/virtualGame/play", "roaming/initRoaming", "roaming/getTrnStatus", "pos/zeroCardRange"};

    private final HttpServer http;
    private final TcpSink printer = new TcpSink();
    private final TcpSink screen = new TcpSink();
    private final MercuryHost mercury;
    private final HttpsServer crm;
    private NetePayHost netePay;
    private final File dataDir;
    private final Set<String> startedAuthorizers = new HashSet<String>();
    private final Set<String> tpiTokens = new HashSet<String>();
    private JSONObject d;

    private StandInServer(int port, File data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        dataDir = data.getAbsoluteFile().getParentFile();
        mercury = new MercuryHost(this);
        crm = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        crm.setHttpsConfigurator(new HttpsConfigurator(MercuryHost.sslContext()));
        crm.createContext("/", this::handle);
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
                .replace("${mercuryPort}", String.valueOf(mercury.port()))
                .replace("${crmPort}", String.valueOf(crm.getAddress().getPort()))
                .replace("${port}", String.valueOf(port()))
                .replace("${printerPort}", String.valueOf(printer.port()))
                .replace("${screenPort}", String.valueOf(screen.port()));
        try {
            d = new JSONObject(text);
            JSONArray sessions = d.getJSONObject("cas").getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject s = sessions.getJSONObject(i);
                s.put("id", next()).put("statusId", 1)
                        .put("timeIn", System.currentTimeMillis() - s.optLong("minutesAgo") * 60000L);
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data + ": " + e.getMessage());
        }
        http.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static StandInServer start(int port, String dataFile) throws IOException {
        StandInServer s = new StandInServer(port, new File(dataFile));
        s.http.start();
        s.crm.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Stand-in on http://127.0.0.1:" + s.port() + "/ printer port " + s.printerPort()
                + ", second-screen port " + s.screenPort());
    }

    public void stop() {
        http.stop(0);
        crm.stop(0);
        printer.stop();
        screen.stop();
        mercury.stop();
        if (netePay != null) netePay.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int printerPort() {
        return printer.port();
    }

    public int screenPort() {
        return screen.port();
    }

    /** Changes the value of a config row (getPosConfig), as the back office's settings would. */
    public synchronized void config(String section, String key, String value) throws JSONException {
        JSONArray rows = d.getJSONArray("config");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("section").equals(section) && rows.getJSONObject(i).getString("key").equals(key))
                rows.getJSONObject(i).put("value", value);
    }

    /** Card transactions of every processor (type Sale, Return or Void; status 3 approved, 4 declined). */
    public synchronized List<JSONObject> cardTransactions() throws JSONException {
        return list("ccTrns");
    }

    /** Texts received by the printer listener, one per connection. */
    public List<String> printed() {
        return printer.received();
    }

    /** Texts received by the second-screen listener, one per connection. */
    public List<String> screenReceived() {
        return screen.received();
    }

    /** A copy of the card's state (counters, passports, sold, history), or null when unknown. */
    public synchronized JSONObject card(String cardNumber) throws JSONException {
        JSONObject c = card0(cardNumber);
        return c == null ? null : new JSONObject(c.toString());
    }

    /** The card's credits, the balance a playcard pays from. */
    public synchronized double balance(String cardNumber) {
        JSONObject c = card0(cardNumber);
        return c == null ? 0 : c.optDouble("credits", 0);
    }

    public synchronized JSONObject voucher(String code) throws JSONException {
        JSONObject v = d.getJSONObject("vouchers").optJSONObject(code);
        return v == null ? null : new JSONObject(v.toString());
    }

    /** Zendesk tickets received, each with its "uploads" tokens resolved to the uploaded files (fileName, size, content). */
    public synchronized List<JSONObject> tickets() throws JSONException {
        return list("tickets");
    }

    public synchronized List<JSONObject> printerOrders() throws JSONException {
        return list("printerOrders");
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getQuery();
        String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int status = 200;
        String type = "application/json";
        String out;
        synchronized (this) {
            try {
                if (path.startsWith("api/v2/")) {
                    status = 201;
                    out = zendesk(path, query, in).toString();
                } else if (java.util.Arrays.asList(TPI).contains(path)) {
                    out = tpi(path, obj(in)).toString();
                } else if (path.startsWith("cas/")) {
                    out = envelope(true, "", cas(path.substring(3), obj(in))).toString();
                } else if (path.equals("printerManager/order")) {
                    out = printerOrder(obj(in)).toString();
                } else if ("POST".equals(ex.getRequestMethod())) {
                    Object body = dcs(path, in);
                    if (body == null) {
                        status = 404;
                        out = envelope(false, "Unknown command " + path, null).toString();
                    } else {
                        out = envelope(true, "", body).toString();
                    }
                } else {
                    type = "text/html";
                    out = "<html><body><h1>" + html(path) + "</h1><p>" + html(query == null ? "" : query)
                            + "</p></body></html>";
                }
            } catch (Exception e) {
                status = status == 201 ? 422 : 200;
                out = "{\"header\":{\"commandSuccess\":false,\"errorDescription\":" + JSONObject.quote(String.valueOf(e.getMessage()))
                        + "},\"body\":null}";
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject envelope(boolean ok, String error, Object body) throws JSONException {
        return new JSONObject().put("header", new JSONObject().put("commandSuccess", ok).put("errorDescription", error))
                .put("body", body == null ? JSONObject.NULL : body);
    }

    // ---------------------------------------------------------------- DCS

    private Object dcs(String name, String in) throws Exception {
        if (name.equals("AuthorizePayment")) {
            String t = in.trim();
            return authorize(t.startsWith("[") ? new JSONArray(t).getJSONObject(0) : obj(t));
        }
        JSONObject q = obj(in);
        switch (name) {
            case "checkDevice": {
                JSONObject dev = find(d.getJSONArray("devices"), "serial", q.optString("deviceSerial"));
                if (dev == null) return res(1);
                if (!dev.optBoolean("enabled")) return res(2);
                return device(dev).put("computerId", dev.getInt("computerId"));
            }
            case "registerDevice": {
                JSONArray devices = d.getJSONArray("devices");
                if (find(devices, "serial", q.optString("deviceSerial")) != null) return res(1);
                JSONObject dev = find(devices, "pairCode", q.optString("pairCode"));
                if (dev == null || dev.has("serial")) return res(2);
                dev.put("serial", q.optString("deviceSerial"));
                return device(dev);
            }
            case "getPosConfig":
                if (find(d.getJSONArray("devices"), "deviceId", q.optInt("posId")) == null)
                    throw new IllegalArgumentException("Unknown POS " + q.optInt("posId"));
                return d.getJSONArray("config");
            case "GetPaymodes":
                return d.getJSONArray("paymodes");
            case "GetInvoiceImage": {
                String logo = q.optString("imageName", d.optString("ticketLogo"));
                if (logo.isEmpty()) return new JSONObject().put("result", 1);
                File f = new File(dataDir, logo);
                if (!f.isFile()) return new JSONObject().put("result", 2);
                return new JSONObject().put("result", 0)
                        .put("image", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
            }
            case "StartCreditCardAuthorizer": {
                String provider = q.optString("provider");
                if (!contains(d.getJSONObject("creditCard").getJSONArray("authorizers"), provider))
                    return res(2).put("errorMsg", "Unknown authorizer " + provider);
                if (provider.equals("datacap") && netePay == null) // the NETePay host, on the DSI library's fixed port
                    netePay = new NetePayHost(this);
                return res(startedAuthorizers.add(provider) ? 0 : 1);
            }
            case "loginCashier": {
                JSONObject c = find(d.getJSONArray("cashiers"), "cardNro", q.optString("cardNumber"));
                if (c == null) return res(1);
                if (c.optString("treasury").equals("closed")) return res(2);
                if (c.optString("treasury").equals("invalid")) return res(3);
                return res(0).put("cardNro", c.getString("cardNro")).put("fName", c.getString("fName"))
                        .put("lName", c.getString("lName")).put("loginName", c.getString("loginName")).put("id", c.getInt("id"));
            }
            case "GetAdminFunctions": {
                JSONObject c = cashier("cardNro", q.optString("userCardNumber"));
                JSONArray all = d.getJSONArray("functions"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++)
                    if (contains(c.getJSONArray("functions"), all.getJSONObject(i).getInt("functionId")))
                        out.put(all.getJSONObject(i));
                return out;
            }
            case "GetProductPages": {
                cashier("cardNro", q.optString("userCardNumber"));
                JSONArray pages = d.getJSONArray("productPages"), out = new JSONArray();
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject p = pages.getJSONObject(i);
                    JSONArray ids = p.getJSONArray("products"), list = new JSONArray();
                    for (int x = 0; x < ids.length(); x++) list.put(wireProduct(ids.getInt(x)));
                    out.put(new JSONObject().put("displayOrder", p.getInt("displayOrder"))
                            .put("pageName", p.getString("pageName")).put("productList", list));
                }
                return new JSONObject().put("defaultCardProduct", wireProduct(d.getInt("defaultCardProduct")))
                        .put("productPages", out);
            }
            case "GetCardStatus": {
                JSONObject c = card0(q.optString("cardNumber"));
                return new JSONObject().put("cardStatus", c == null || c.optBoolean("blocked") ? 3 : c.optBoolean("sold") ? 1 : 2);
            }
            case "GetCustomerInfo": {
                JSONObject c = card0(q.optString("cardNumber"));
                if (c == null) return new JSONObject().put("success", false).put("error", "Invalid card");
                JSONObject cu = d.getJSONObject("customers").optJSONObject(q.optString("cardNumber"));
                if (cu == null) return new JSONObject().put("success", true).put("registered", false);
                return new JSONObject(cu.toString()).put("success", true).put("registered", true);
            }
            case "checkAccess": {
                JSONObject s = find(d.getJSONArray("supervisors"), "cardNumber", q.optString("userCardNumber"));
                if (s == null) return res(1).put("error", "Invalid supervisor card");
                if (!contains(s.getJSONArray("actions"), q.optInt("actionId"))) return res(2).put("error", "Access Denied");
                return res(0).put("error", "Access Granted");
            }
            case "GetDiscountsFromProducts": {
                JSONArray all = d.getJSONArray("discounts"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    double amount = r2(discount(all.getJSONObject(i), q.optJSONArray("lineItems"), -1));
                    if (amount != 0)
                        out.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id"))
                                .put("description", all.getJSONObject(i).getString("description")).put("amount", amount));
                }
                return out;
            }
            case "getTransactionInfo": {
                JSONObject t = totals(lines(q), q.optString("discountsApplied"));
                int invoice = d.getInt("nextInvoice");
                d.put("nextInvoice", invoice + 1);
                return t.put("invoiceNumber", String.valueOf(invoice));
            }
            case "GetCreditCardTransactionStatus":
                return ccStatus(q.optInt("logCreditCardTransactionId"));
            case "ReturnCreditCardTransaction":
                return ccReturn(q);
            case "CheckVoucher": {
                JSONObject v = d.getJSONObject("vouchers").optJSONObject(q.optString("voucherCode"));
                if (v == null) return new JSONObject().put("amount", -1).put("redeemed", false).put("redeemableForCash", false);
                return new JSONObject(v.toString());
            }
            case "CommitTransaction":
                return commit(q);
            case "analyzeCard": {
                JSONObject c = existing(q.optString("cardNumber"));
                JSONObject out = new JSONObject().put("cardNro", q.optString("cardNumber"))
                        .put("status", c.optString("status", c.optBoolean("sold") ? "O" : "I"));
                for (String k : COUNTERS) out.put(k, c.optDouble(k, 0));
                JSONArray passports = new JSONArray();
                JSONObject p = c.getJSONObject("passports");
                for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                    String n = it.next();
                    passports.put(new JSONObject().put("name", n).put("qty", p.getInt(n)));
                }
                return out.put("passports", passports);
            }
            case "getCardHistory": {
                JSONArray h = existing(q.optString("cardNumber")).optJSONArray("history");
                return h == null ? new JSONArray() : h;
            }
            case "CardTransfer": {
                JSONObject src = card0(q.optString("sourceCard")), dst = card0(q.optString("destCard"));
                if (!usable(src)) return res(1);
                if (!usable(dst) || src == dst) return res(2);
                transfer(src, dst, q.optString("sourceCard"), q.optString("destCard"));
                return res(0);
            }
            case "CardConsolidate": {
                JSONArray cards = q.optJSONArray("sourceCards");
                JSONObject dst = card0(q.optString("destCard"));
                if (cards == null || cards.length() > 4) return res(1);
                for (int i = 0; i < cards.length(); i++)
                    if (!usable(card0(cards.getString(i))) || cards.getString(i).equals(q.optString("destCard"))) return res(1);
                if (!usable(dst)) return res(2);
                for (int i = 0; i < cards.length(); i++)
                    transfer(card0(cards.getString(i)), dst, cards.getString(i), q.optString("destCard"));
                return res(0);
            }
            case "PayOut":
            case "CashPull": {
                JSONObject c = cashier("id", q.optInt("cashierId"));
                JSONArray cash = q.optJSONArray("cash");
                for (int i = 0; cash != null && i < cash.length(); i++)
                    count(c, cash.getJSONObject(i).optInt("currencyId"), -cash.getJSONObject(i).optDouble("amount", 0));
                return name.equals("PayOut") ? new JSONObject() : res(0);
            }
            case "GetBalance": {
                JSONObject c = cashier("id", q.optInt("cashierId"));
                JSONArray pm = d.getJSONArray("paymodes"), counters = new JSONArray();
                JSONObject have = c.optJSONObject("counters");
                for (int i = 0; i < pm.length(); i++) {
                    String id = pm.getJSONObject(i).get("id").toString();
                    counters.put(new JSONObject().put("id", pm.getJSONObject(i).getInt("id"))
                            .put("name", pm.getJSONObject(i).getString("name"))
                            .put("amount", have == null ? 0 : have.optDouble(id, 0)));
                }
                return new JSONObject().put("counters", counters);
            }
            default:
                return null;
        }
    }

    private static JSONObject device(JSONObject dev) throws JSONException {
        return res(0).put("deviceId", dev.getInt("deviceId")).put("deviceName", dev.getString("deviceName"));
    }

    private JSONObject cashier(String key, Object value) throws JSONException {
        JSONObject c = find(d.getJSONArray("cashiers"), key, value);
        if (c == null) throw new IllegalArgumentException("Unknown cashier " + value);
        return c;
    }

    private JSONObject wireProduct(int id) throws JSONException {
        JSONObject p = new JSONObject(product(id).toString());
        p.remove("loads");
        p.remove("passports");
        p.remove("taxed");
        p.remove("returnable");
        return p;
    }

    private JSONObject product(int id) throws JSONException {
        return find(d.getJSONArray("products"), "id", id);
    }

    private JSONObject card0(String number) {
        return d.optJSONObject("cards") == null ? null : d.optJSONObject("cards").optJSONObject(number);
    }

    private JSONObject existing(String number) {
        JSONObject c = card0(number);
        if (c == null) throw new IllegalArgumentException("Card not found " + number);
        return c;
    }

    private static boolean usable(JSONObject card) {
        return card != null && card.optBoolean("sold") && !card.optBoolean("blocked");
    }

    private void transfer(JSONObject src, JSONObject dst, String from, String to) throws JSONException {
        for (String k : COUNTERS) {
            double v = src.optDouble(k, 0);
            if (v == 0) continue;
            add(dst, k, v);
            src.put(k, 0);
            history(src, "Transfer", "To card " + to, k, -v);
            history(dst, "Transfer", "From card " + from, k, v);
        }
        JSONObject p = src.getJSONObject("passports");
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String n = it.next();
            dst.getJSONObject("passports").put(n, dst.getJSONObject("passports").optInt(n) + p.getInt(n));
        }
        src.put("passports", new JSONObject());
    }

    // ---------------------------------------------------------------- totals and commit

    private static JSONArray lines(JSONObject q) {
        JSONObject cart = q.optJSONObject("transactionCart");
        JSONArray l = cart != null ? cart.optJSONArray("lineItems") : q.optJSONArray("lineItems");
        return l == null ? new JSONArray() : l;
    }

    /** Discount of one discount rule over the lines (or over line `only` when >= 0). */
    private static double discount(JSONObject rule, JSONArray lines, int only) throws JSONException {
        double sum = 0;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            if ((only < 0 || only == i) && contains(rule.getJSONArray("productIds"), l.optInt("productId")))
                sum += l.optDouble("quantity", 0) * l.optDouble("unitPrice", 0) * rule.getDouble("percent") / 100;
        }
        return sum;
    }

    private JSONObject totals(JSONArray lines, String discountsApplied) throws JSONException {
        double sub = 0, disc = 0, taxable = 0;
        JSONArray rules = d.getJSONArray("discounts");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            double gross = l.optDouble("quantity", 0) * l.optDouble("unitPrice", 0), ld = 0;
            for (String id : discountsApplied.split("[^0-9]+")) {
                JSONObject rule = id.isEmpty() ? null : find(rules, "id", Integer.parseInt(id));
                if (rule != null) ld += discount(rule, lines, i);
            }
            sub += gross;
            disc += ld;
            JSONObject p = product(l.optInt("productId"));
            if (p != null && p.optBoolean("taxed")) taxable += gross - ld;
        }
        double tax = r2(taxable * d.getDouble("taxRate"));
        return new JSONObject().put("subtotal1", r2(sub)).put("totalDiscount", r2(disc)).put("subtotal2", r2(sub - disc))
                .put("totalTax", tax).put("totalToPay", r2(r2(sub - disc) + tax))
                .put("taxDetail", "Tax " + r2(d.getDouble("taxRate") * 100) + "%: " + tax);
    }

    private JSONObject commit(JSONObject q) throws Exception {
        JSONArray pays = q.optJSONArray("payment");
        if (pays == null) pays = new JSONArray();
        JSONObject saved = d;
        d = new JSONObject(d.toString());
        int code;
        try {
            code = apply(q, lines(q), pays);
        } catch (RuntimeException e) {
            d = saved;
            throw e;
        }
        if (code == 0) return res(0).put("invoiceNumber", q.optString("invoiceNumber"));
        d = saved;
        for (int i = 0; i < pays.length(); i++) { // the sale is void: give back playcard authorizations
            JSONObject auth = auth(pays.getJSONObject(i));
            if (auth != null) {
                auth.put("settled", true);
                add(card0(auth.getString("card")), "credits", auth.getDouble("amount"));
                history(card0(auth.getString("card")), "POS", "Payment voided", "credits", auth.getDouble("amount"));
            }
        }
        return res(code).put("errorCode", code);
    }

    /** Applies the sale to the state; returns the refusal code (the caller then drops the changes). */
    private int apply(JSONObject q, JSONArray lines, JSONArray pays) throws JSONException {
        JSONObject cashier = find(d.getJSONArray("cashiers"), "id", q.optInt("operatorId"));
        if (cashier == null || !cashier.optString("treasury").equals("open")) return 1;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            double qty = l.optDouble("quantity", 0);
            JSONObject ext = l.optJSONObject("externalPayment");
            if (l.optInt("productId") == 0 && ext != null) { // voucher refund line
                int c = redeem(param(ext, "id"));
                if (c != 0) return c;
                continue;
            }
            JSONObject p = product(l.optInt("productId"));
            if (p == null) return -1;
            if (qty < 0 && !p.optBoolean("returnable", true)) return 6;
            if (ext != null) { // CAS time paid through the sale
                JSONObject s = find(d.getJSONObject("cas").getJSONArray("sessions"), "id", param(ext, "id"));
                if (s == null || s.getInt("statusId") != 1) return -1;
                s.put("statusId", 4).put("timeOut", System.currentTimeMillis());
            }
            boolean needsCard = p.optBoolean("cardRequired") || p.optBoolean("cardIncluded")
                    || p.optBoolean("isDefaultCardSellProduct") || p.has("loads") || p.has("passports");
            if (!needsCard) continue;
            JSONObject card = card0(l.optString("cardNumber"));
            if (card == null || card.optBoolean("blocked")) return 2;
            if (p.optBoolean("isDefaultCardSellProduct")) {
                if (qty > 0 && card.optBoolean("sold")) return 4;
                if (qty < 0 && !card.optBoolean("sold")) return 2;
                card.put("sold", qty > 0);
                history(card, "POS", qty > 0 ? "Card sold" : "Card returned", "null", 0);
            } else if (p.optBoolean("cardIncluded") && qty > 0 && !card.optBoolean("sold")) {
                card.put("sold", true);
                history(card, "POS", "Card sold with " + p.getString("name"), "null", 0);
            }
            if (!card.optBoolean("sold")) return 2;
            JSONObject loads = p.optJSONObject("loads");
            for (Iterator<String> it = loads == null ? null : loads.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                double v = loads.getDouble(k) * qty;
                if (card.optDouble(k, 0) + v < -0.001) return 3;
                add(card, k, v);
                history(card, "POS", p.getString("name"), k, r2(v));
            }
            JSONObject passports = p.optJSONObject("passports");
            for (Iterator<String> it = passports == null ? null : passports.keys(); it != null && it.hasNext(); ) {
                String n = it.next();
                int v = (int) Math.round(passports.getInt(n) * qty), have = card.getJSONObject("passports").optInt(n);
                if (have + v < 0) return 3;
                card.getJSONObject("passports").put(n, have + v);
                history(card, "POS", p.getString("name"), n, v);
            }
        }
        for (int i = 0; i < pays.length(); i++) {
            JSONObject pay = pays.getJSONObject(i);
            double amount = pay.optDouble("amount", 0);
            String playcard = pay.optString("playcardNumber", "0");
            if (!playcard.equals("0") && !playcard.isEmpty()) {
                JSONObject auth = auth(pay);
                if (auth != null) {
                    auth.put("settled", true);
                } else {
                    JSONObject card = card0(playcard);
                    if (!usable(card)) return 2;
                    if (card.optDouble("credits", 0) < amount - 0.001) return 5;
                    add(card, "credits", -amount);
                    history(card, "POS", "Playcard payment", "credits", -amount);
                }
            }
            JSONObject cc = find(array("ccTrns"), "id", pay.optString("creditCardAuthorizationReference", "-"));
            if (cc != null && cc.optInt("status") == 3) cc.put("settled", q.optString("invoiceNumber")); // the card approval this sale takes
            count(cashier, pay.optInt("paymodeId"), amount);
        }
        for (String v : q.optString("vouchers").split(",")) {
            int c = v.trim().isEmpty() ? 0 : redeem(v.trim());
            if (c != 0) return c;
        }
        return 0;
    }

    private int redeem(String code) throws JSONException {
        JSONObject v = d.getJSONObject("vouchers").optJSONObject(code);
        if (v == null || !v.optBoolean("redeemableForCash")) return 8;
        if (v.optBoolean("redeemed")) return 9;
        v.put("redeemed", true);
        return 0;
    }

    private static String param(JSONObject ext, String key) throws JSONException {
        JSONArray params = ext.optJSONArray("params");
        for (int i = 0; params != null && i < params.length(); i++)
            if (key.equals(params.getJSONObject(i).optString("Key")))
                return params.getJSONObject(i).optString("Value");
        return "";
    }

    private static void count(JSONObject cashier, int paymodeId, double amount) throws JSONException {
        if (!cashier.has("counters")) cashier.put("counters", new JSONObject());
        JSONObject c = cashier.getJSONObject("counters");
        c.put(String.valueOf(paymodeId), r2(c.optDouble(String.valueOf(paymodeId), 0) + amount));
    }

    // ---------------------------------------------------------------- payments

    /**
     * The rule of the card processors the app reaches directly (Mercury, NETePay), as the data's
     * creditCard section states it: a sale or return with card data and an amount below
     * declineAtOrAbove is approved; a void needs an approved, not yet voided sale of that provider,
     * record number and amount. Every request is kept in ccTrns; the kept entry is returned.
     */
    synchronized JSONObject cardTrade(String provider, String type, double amount, String invoice, String acct, String recordNo)
            throws JSONException {
        JSONObject cc = d.getJSONObject("creditCard");
        JSONObject t = new JSONObject().put("id", next()).put("provider", provider).put("type", type).put("amount", amount)
                .put("invoice", invoice).put("acct", acct).put("cardType", cc.getString("cardType")).put("reason", "");
        if (type.equals("Void")) {
            JSONObject sale = find(array("ccTrns"), "id", recordNo);
            boolean ok = sale != null && sale.getString("provider").equals(provider) && sale.getString("type").equals("Sale")
                    && sale.getInt("status") == 3 && !sale.optBoolean("returned") && Math.abs(sale.getDouble("amount") - amount) < 0.005;
            if (ok) sale.put("returned", true);
            t.put("status", ok ? 3 : 4).put("ref", recordNo).put("acct", ok ? sale.getString("acct") : "")
                    .put("reason", ok ? "" : "NO SALE TO VOID " + recordNo);
        } else if (acct.isEmpty()) {
            t.put("status", 4).put("reason", "NO CARD DATA");
        } else {
            boolean ok = Math.abs(amount) < cc.getDouble("declineAtOrAbove");
            t.put("status", ok ? 3 : 4).put("reason", ok ? "" : "DECLINE " + cc.getInt("declineCode"));
        }
        if (t.getInt("status") == 3) t.put("authCode", String.format(Locale.US, "A%05d", t.getInt("id")));
        array("ccTrns").put(t);
        return t;
    }

    /** True for "merchant:password" of the creditCard config rows. */
    synchronized boolean cardMerchant(String credentials) throws JSONException {
        JSONArray rows = d.getJSONArray("config");
        String merchant = null, password = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (!r.getString("section").equals("creditCard")) continue;
            if (r.getString("key").equals("MERCHANTID")) merchant = r.getString("value");
            if (r.getString("key").equals("PASSWORD")) password = r.getString("value");
        }
        return credentials != null && credentials.equals(merchant + ":" + password);
    }

    /** The masked number of the card the processors' stand-ins read (creditCard.cardNumber). */
    synchronized String cardNumber() throws JSONException {
        return d.getJSONObject("creditCard").getString("cardNumber");
    }

    private JSONObject authorize(JSONObject q) throws JSONException {
        double amount = q.optDouble("amount", 0);
        if (q.optString("provider").equals("playcard")) {
            JSONObject card = card0(q.optString("playcardNumber"));
            if (!usable(card)) return res(2);
            if (card.optDouble("credits", 0) < amount - 0.001) return res(1);
            add(card, "credits", -amount);
            history(card, "POS", "Playcard payment", "credits", -amount);
            int id = next();
            array("auths").put(new JSONObject().put("id", id).put("card", q.optString("playcardNumber"))
                    .put("amount", amount).put("settled", false));
            return res(0).put("transactionId", id);
        }
        if (q.optString("provider").equals("trancloud") && startedAuthorizers.contains("trancloud")) {
            int id = next();
            array("ccTrns").put(new JSONObject().put("id", id).put("type", "Sale").put("amount", amount)
                    .put("gratuity", q.optDouble("gratuity", 0)).put("invoice", q.optString("creditCardAuthorizationReference"))
                    .put("polls", 0));
            return res(0).put("transactionId", id);
        }
        return res(3).put("errorMsg", "Authorizer " + q.optString("provider") + " not started");
    }

    /** The open playcard authorization a commit payment line settles, or null. */
    private JSONObject auth(JSONObject pay) throws JSONException {
        JSONArray auths = array("auths");
        for (int i = 0; i < auths.length(); i++) {
            JSONObject a = auths.getJSONObject(i);
            if (!a.getBoolean("settled") && a.getString("card").equals(pay.optString("playcardNumber"))
                    && Math.abs(a.getDouble("amount") - pay.optDouble("amount", 0)) < 0.001) return a;
        }
        return null;
    }

    private JSONObject ccStatus(int id) throws JSONException {
        JSONObject t = find(array("ccTrns"), "id", id);
        if (t == null) return new JSONObject().put("status", 2).put("errorCode", 1).put("errorMsg", "Unknown transaction " + id);
        JSONObject cc = d.getJSONObject("creditCard");
        if (t.getInt("polls") < cc.getInt("pendingPolls")) {
            t.put("polls", t.getInt("polls") + 1);
            return new JSONObject().put("status", 1);
        }
        if (!t.has("status"))
            t.put("status", t.getString("type").equals("Return") || Math.abs(t.getDouble("amount")) < cc.getDouble("declineAtOrAbove") ? 3 : 4);
        String head = cc.getString("cardType") + " " + cc.getString("cardNumber") + "\n" + t.getString("type").toUpperCase(Locale.US)
                + " " + String.format(Locale.US, "%.2f", t.getDouble("amount")) + "\nREF " + id;
        JSONObject out = new JSONObject().put("status", t.getInt("status")).put("cardType", cc.getString("cardType"))
                .put("creditCardNumber", cc.getString("cardNumber"));
        if (t.getInt("status") == 4)
            return out.put("errorCode", cc.getInt("declineCode")).put("errorMsg", "DECLINED")
                    .put("printData", new JSONArray().put("CUSTOMER COPY\n" + head + "\nDECLINED"));
        return out.put("printData", new JSONArray().put("CUSTOMER COPY\n" + head + "\nAPPROVED")
                .put("MERCHANT COPY\n" + head + "\nAPPROVED"));
    }

    private JSONObject ccReturn(JSONObject q) throws JSONException {
        if (!startedAuthorizers.contains(q.optString("provider"))) return res(3).put("errorMsg", "Authorizer not started");
        String ref = q.optString("logCreditCardTransactionId", "0");
        double amount = q.optDouble("purchaseAmount", 0);
        if (!ref.equals("0")) {
            JSONObject sale = find(array("ccTrns"), "id", ref);
            if (sale == null || sale.optInt("status") != 3 || !sale.getString("type").equals("Sale") || sale.optBoolean("returned"))
                return res(3).put("errorMsg", "Nothing to return for " + ref);
            sale.put("returned", true);
            amount = sale.getDouble("amount");
        }
        int id = next();
        array("ccTrns").put(new JSONObject().put("id", id).put("type", "Return").put("amount", amount).put("ref", ref).put("polls", 0));
        return res(0).put("returnTransactionId", id);
    }

    // ---------------------------------------------------------------- TPI engine

    private JSONObject tpi(String path, JSONObject q) throws JSONException {
        JSONObject body = new JSONObject();
        if (path.equals("login")) {
            JSONObject t = d.getJSONObject("tpi");
            if (!t.getString("user").equals(q.optString("user")) || !t.getString("hash").equals(q.optString("pass")))
                return tpiReply(401, body.put("authorized", false).put("errorCode", 1).put("error", "Invalid user or password")
                        .put("msg", "Invalid user or password"));
            String token = UUID.randomUUID().toString();
            tpiTokens.add(token);
            return tpiReply(200, body.put("authorized", true).put("errorCode", 0).put("empId", t.getInt("empId")).put("token", token));
        }
        if (!tpiTokens.contains(q.optString("token")))
            return tpiReply(401, body.put("authorized", false).put("errorCode", 2).put("msg", "Invalid token").put("error", "Invalid token"));
        switch (path) {
            case "games/getGamesFormPos":
                return tpiReply(200, body.put("games", d.getJSONArray("games")));
            case "games/virtualGame/login":
            case "games/virtualGame/play": {
                JSONObject g = find(d.getJSONArray("games"), "NodeID", q.optInt("gameId"));
                if (g == null) return tpiReply(401, body.put("errorCode", 3).put("msg", "Unknown game " + q.optInt("gameId")));
                double price = g.getDouble("DefaultPrice");
                body.put("gameId", g.getInt("NodeID")).put("name", g.getString("Description"));
                if (path.endsWith("login"))
                    return tpiReply(200, body.put("mode", 1).put("displayCode", 78).put("displayText", "Swipe card to play")
                            .put("prices", new JSONArray().put(new JSONObject().put("amount", price).put("name", "Regular"))));
                JSONObject card = card0(q.optString("cardNumber"));
                String refusal = !usable(card) ? "Invalid card" : card.optDouble("credits", 0) < price - 0.001 ? "Not enough credits" : null;
                if (refusal != null)
                    return tpiReply(200, body.put("displayCode", 109).put("displayText", refusal).put("playSuccess", false));
                add(card, "credits", -price);
                history(card, "Play", g.getString("Description"), "credits", -price);
                return tpiReply(200, body.put("displayCode", 108).put("displayText", "Enjoy " + g.getString("Description"))
                        .put("playSuccess", true).put("amount", price).put("showCurrencySimbol", true)
                        .put("card", new JSONObject().put("cardNumber", q.optString("cardNumber"))));
            }
            case "roaming/initRoaming": {
                String number = q.optString("cardNumber");
                JSONObject trn = new JSONObject().put("id", next()).put("cardNumber", number).put("status", 8)
                        .put("result", 2).put("duration", 1);
                JSONArray stores = d.getJSONArray("otherStores");
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject found = stores.getJSONObject(i).getJSONObject("cards").optJSONObject(number);
                    if (found == null) continue;
                    stores.getJSONObject(i).getJSONObject("cards").remove(number);
                    JSONObject card = card0(number);
                    if (card == null) d.getJSONObject("cards").put(number, card = new JSONObject().put("passports", new JSONObject()));
                    card.put("sold", true);
                    for (String k : COUNTERS) {
                        double v = found.optDouble(k, 0);
                        trn.put(k, v);
                        add(card, k, v);
                        if (v != 0) history(card, "Roaming", "From " + stores.getJSONObject(i).getString("storeName"), k, v);
                    }
                    trn.put("result", 1).put("fountAt", stores.getJSONObject(i).getString("storeName"));
                    break;
                }
                array("roaming").put(trn);
                return tpiReply(200, body.put("id", trn.getInt("id")));
            }
            case "roaming/getTrnStatus": {
                JSONObject trn = find(array("roaming"), "id", q.optInt("trnId"));
                if (trn == null) return tpiReply(401, body.put("errorCode", 4).put("msg", "Unknown roaming transaction"));
                return tpiReply(200, new JSONObject(trn.toString()));
            }
            default: { // pos/zeroCardRange
                JSONArray cards = q.optJSONArray("cards");
                for (int i = 0; cards != null && i < cards.length(); i++)
                    if (card0(cards.getString(i)) == null)
                        return tpiReply(401, body.put("errorCode", 5).put("msg", "Unknown card " + cards.getString(i)));
                for (int i = 0; cards != null && i < cards.length(); i++) {
                    JSONObject card = card0(cards.getString(i));
                    if (card == null) continue;
                    for (String k : COUNTERS) {
                        if (card.optDouble(k, 0) != 0) history(card, "POS", "Zero card", k, -card.optDouble(k, 0));
                        card.put(k, 0);
                    }
                }
                return tpiReply(200, body.put("cardNumber", "").put("status", 8).put("id", next()));
            }
        }
    }

    private static JSONObject tpiReply(int status, JSONObject body) throws JSONException {
        return new JSONObject().put("statusCode", status).put("body", body);
    }

    // ---------------------------------------------------------------- CAS engine

    private Object cas(String path, JSONObject q) throws JSONException {
        JSONObject cas = d.getJSONObject("cas");
        JSONArray sessions = cas.getJSONArray("sessions");
        switch (path) {
            case "/getAttractions": {
                JSONArray all = cas.getJSONArray("attractions"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject a = all.getJSONObject(i);
                    out.put(new JSONObject().put("id", a.getInt("id")).put("gameType", a.getInt("gameType"))
                            .put("description", a.getString("description")).put("NodeId", a.get("NodeId")));
                }
                return out;
            }
            case "/getVersion":
                return new JSONObject().put("version", cas.getString("version"));
            case "/getBalance": {
                if (card0(q.optString("cardNumber")) == null)
                    return new JSONObject().put("statusCode", 1).put("msg", "Invalid card").put("data", new JSONArray());
                JSONArray data = new JSONArray();
                for (int i = 0; i < sessions.length(); i++)
                    if (sessions.getJSONObject(i).getString("cardNumber").equals(q.optString("cardNumber"))
                            && sessions.getJSONObject(i).getInt("statusId") == 1)
                        data.put(casRow(sessions.getJSONObject(i)));
                return new JSONObject().put("statusCode", 0).put("msg", "").put("data", data);
            }
            case "/initGameTimer": {
                JSONObject a = find(cas.getJSONArray("attractions"), "id", q.optInt("gameId"));
                if (a == null) return new JSONObject().put("success", false).put("error", "Unknown attraction");
                for (int i = 0; i < sessions.length(); i++)
                    if (sessions.getJSONObject(i).getString("cardNumber").equals(q.optString("cardNumber"))
                            && sessions.getJSONObject(i).getInt("statusId") == 1)
                        return new JSONObject().put("success", false).put("error", "Card has an open session");
                int id = next();
                sessions.put(new JSONObject().put("id", id).put("cardNumber", q.optString("cardNumber"))
                        .put("attractionId", a.getInt("id")).put("statusId", 1).put("timeIn", System.currentTimeMillis()));
                return new JSONObject().put("success", true).put("id", id);
            }
            case "/commitPayment": {
                JSONObject s = find(sessions, "id", q.optInt("id"));
                if (s == null || s.getInt("statusId") != 1) return new JSONObject().put("error", "No open session " + q.optInt("id"));
                JSONObject row = casRow(s);
                if (row.getInt("units") * row.getDouble("productPrice") != 0)
                    return new JSONObject().put("error", "Amount due on session " + q.optInt("id"));
                s.put("statusId", 5).put("timeOut", System.currentTimeMillis());
                return new JSONObject().put("data", casRow(s));
            }
            default:
                throw new IllegalArgumentException("Unknown CAS command " + path);
        }
    }

    private JSONObject casRow(JSONObject s) throws JSONException {
        JSONObject a = find(d.getJSONObject("cas").getJSONArray("attractions"), "id", s.getInt("attractionId"));
        JSONObject p = product(a.getInt("productId"));
        long out = s.optLong("timeOut", 0);
        int elapsed = (int) (((out > 0 ? out : System.currentTimeMillis()) - s.getLong("timeIn")) / 60000);
        int extra = Math.max(0, elapsed - a.getInt("includedTime")), fraction = a.getInt("fraction");
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return new JSONObject().put("id", s.getInt("id")).put("statusId", s.getInt("statusId"))
                .put("cardNumber", s.getString("cardNumber")).put("gameName", a.getString("description"))
                .put("gameId", a.getInt("id")).put("fraction", fraction).put("minElapsed", elapsed).put("minExtra", extra)
                .put("includedTime", a.getInt("includedTime")).put("units", (extra + fraction - 1) / fraction)
                .put("productId", p.getInt("id")).put("productPrice", p.getDouble("price")).put("productName", p.getString("name"))
                .put("timeIn", f.format(new Date(s.getLong("timeIn")))).put("timeOut", out > 0 ? f.format(new Date(out)) : "")
                .put("error", "");
    }

    // ---------------------------------------------------------------- printer manager, Zendesk

    private JSONObject printerOrder(JSONObject q) throws JSONException {
        JSONArray items = q.optJSONArray("items");
        if (items == null || items.length() == 0) return new JSONObject().put("success", false).put("detail", "Order has no items");
        array("printerOrders").put(q);
        return new JSONObject().put("success", true).put("detail", "Order " + q.optString("xactId") + " queued");
    }

    private JSONObject zendesk(String path, String query, String in) throws JSONException {
        if (path.equals("api/v2/uploads.json")) {
            String token = "upload-" + next();
            String file = query != null && query.startsWith("filename=") ? query.substring(9) : "";
            d.put("uploads", (d.has("uploads") ? d.getJSONObject("uploads") : new JSONObject())
                    .put(token, new JSONObject().put("fileName", file).put("size", in.length()).put("content", in)));
            // An upload here answers with its token only, while the Zendesk API's upload reply
            // also describes the stored attachment.
            return new JSONObject().put("upload", new JSONObject().put("token", token));
        }
        if (!path.equals("api/v2/tickets.json")) throw new IllegalArgumentException("Unknown Zendesk call " + path);
        JSONObject ticket = obj(in).getJSONObject("ticket");
        JSONArray tokens = ticket.getJSONObject("comment").optJSONArray("uploads"), files = new JSONArray();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            JSONObject up = d.has("uploads") ? d.getJSONObject("uploads").optJSONObject(tokens.getString(i)) : null;
            if (up == null) throw new IllegalArgumentException("Unknown upload token " + tokens.getString(i));
            files.put(up);
        }
        // The uploadedFiles field is this stub's own addition and is not part of a Zendesk ticket
        // reply.
        ticket.put("id", next()).put("uploadedFiles", files);
        array("tickets").put(ticket);
        return new JSONObject().put("ticket", ticket);
    }

    // ---------------------------------------------------------------- helpers

    private int next() throws JSONException {
        int n = d.optInt("seq", 1000) + 1;
        d.put("seq", n);
        return n;
    }

    private JSONArray array(String key) throws JSONException {
        if (!d.has(key)) d.put(key, new JSONArray());
        return d.getJSONArray(key);
    }

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = array(key);
        for (int i = 0; i < a.length(); i++) out.add(new JSONObject(a.getJSONObject(i).toString()));
        return out;
    }

    private static JSONObject find(JSONArray a, String key, Object value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.has(key) && !o.isNull(key) && o.get(key).toString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private static boolean contains(JSONArray a, Object value) {
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i).toString().equals(String.valueOf(value))) return true;
        return false;
    }

    private static void add(JSONObject card, String counter, double amount) throws JSONException {
        card.put(counter, r2(card.optDouble(counter, 0) + amount));
    }

    private static void history(JSONObject card, String entity, String description, String counter, double amount)
            throws JSONException {
        if (!card.has("history")) card.put("history", new JSONArray());
        card.getJSONArray("history").put(new JSONObject()
                .put("dateTime", new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss", Locale.US).format(new Date()))
                .put("entity", entity).put("description", description)
                .put("counter", counter.equals("null") ? "null" : counter.substring(0, 1).toUpperCase(Locale.US) + counter.substring(1))
                .put("amount", String.valueOf(amount)));
    }

    private static JSONObject res(int code) throws JSONException {
        return new JSONObject().put("resultCode", code);
    }

    private static JSONObject obj(String text) throws JSONException {
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
