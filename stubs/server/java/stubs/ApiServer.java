/*
 * Stand-in for the app's own server API (the web back office that TaskApiCall and SyncBillsService
 * call): sign-in (TAUT.html), the device's push token (API-account), clock, item and service pulls, firm search (API-firms), stock
 * write-off documents, the certificate download (API-filesync.html) and bill sync. Answers are the
 * JSON arrays that TaskApiCall parses, made from the accounts in data.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    private final List<JSONObject> accounts = new ArrayList<>();
    private final JSONArray firms;
    private final String codeSuffix;
    private final Path dir;
    /** Accounts (by email) whose certificate has been downloaded, and so removed, in this run. */
    private final Set<String> certsTaken = Collections.synchronizedSet(new HashSet<>());
    /** Stock write-off documents made in this run, and bills received by sync. */
    public final List<JSONObject> inventoryDocs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> syncedBills = Collections.synchronizedList(new ArrayList<>());
    /** Last clock form per account email. */
    public final Map<String, Map<String, String>> clocks = new ConcurrentHashMap<>();
    /** Last push-token form (fcmtoken, tax_id, ...) per device (install identifier). */
    public final Map<String, Map<String, String>> fcmTokens = new ConcurrentHashMap<>();

    ApiServer(JSONObject data, Path dir) throws JSONException {
        JSONArray a = data.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) accounts.add(a.getJSONObject(i));
        firms = data.getJSONArray("firms");
        codeSuffix = data.getJSONObject("sign_in").getString("code_suffix");
        this.dir = dir;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StubServers.form(ex.getRequestURI().getRawQuery());
        String body = StubServers.body(ex);
        if (path.equals("/TAUT.html")) {
            signIn(ex, StubServers.form(body));
            return;
        }
        if (path.equals("/API-account")) {
            setFcmToken(ex, query.get("_r") + ":" + query.get("_m"), StubServers.form(body));
            return;
        }
        JSONObject acc = accountByToken(StubServers.basicUser(ex));
        if (!path.equals("/API") && !path.equals("/API-firms") && !path.equals("/API-filesync.html")) {
            StubServers.sendJson(ex, 404, new JSONArray().put("error").put("Neznan naslov " + path));
        } else if (acc == null) {
            StubServers.sendJson(ex, 401, new JSONArray().put("error").put("Dostop ni povezan ali je bil preklican."));
        } else if (path.equals("/API-firms")) {
            searchFirms(ex, StubServers.form(body).get("value"));
        } else if (path.equals("/API-filesync.html")) {
            loadAndRemoveCert(ex, acc, query.get("_m"), body);
        } else {
            Map<String, String> f = StubServers.form(body);
            switch (query.get("_r") + ":" + query.get("_m")) {
                case "mod-clock:clock-2" -> clock(ex, acc, f);
                case "item:select-all-mobi" -> StubServers.sendJson(ex, 200, new JSONArray().put(acc.getJSONArray("items")));
                case "invoice-sent-o:select-all" -> StubServers.sendJson(ex, 200, new JSONArray().put(acc.getJSONArray("services")));
                case "transfer:make-inventory-doc-smart" -> inventoryDoc(ex, acc, f);
                case "mobi-bills:sync" -> syncBill(ex, acc, f.get("data"));
                default -> StubServers.sendJson(ex, 404, new JSONArray().put("error")
                        .put("Neznan ukaz " + query.get("_r") + "/" + query.get("_m")));
            }
        }
    }

    private JSONObject accountByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject a : accounts) if (token.equals(a.optString("token"))) return a;
        return null;
    }

    /** ["OK", token] when email, password and the request's code match; ["Error", 101] otherwise. */
    private void signIn(HttpExchange ex, Map<String, String> f) throws Exception {
        String email = f.getOrDefault("email", "");
        String code = StubServers.hex("SHA-1", (email + " " + codeSuffix).getBytes(StandardCharsets.UTF_8));
        for (JSONObject a : accounts) {
            if (a.getString("email").equalsIgnoreCase(email) && a.getString("password").equals(f.get("pwd"))
                    && code.equals(f.get("code"))) {
                StubServers.sendJson(ex, 200, new JSONArray().put("OK").put(a.getString("token")));
                return;
            }
        }
        StubServers.sendJson(ex, 200, new JSONArray().put("Error").put(101));
    }

    /** The device's push token, sent without sign-in: kept per device; ["OK"], or an error when a field is missing. */
    private void setFcmToken(HttpExchange ex, String command, Map<String, String> f) throws Exception {
        if (!command.equals("account:signup")) {
            StubServers.sendJson(ex, 404, new JSONArray().put("error").put("Neznan ukaz " + command));
        } else if (f.getOrDefault("device", "").isEmpty() || f.getOrDefault("fcmtoken", "").isEmpty()) {
            StubServers.sendJson(ex, 400, new JSONArray().put("error").put("Manjka naprava ali žeton."));
        } else {
            fcmTokens.put(f.get("device"), f);
            StubServers.sendJson(ex, 200, new JSONArray().put("OK"));
        }
    }

    /** Any form fields are taken (install identifier, app version, ...) and kept as the last clock. */
    private void clock(HttpExchange ex, JSONObject acc, Map<String, String> f) throws Exception {
        clocks.put(acc.getString("email"), f);
        JSONObject r = new JSONObject()
                .put("admin_code", acc.getString("admin_code"))
                .put("app_plan", String.valueOf(acc.getInt("app_plan")))
                .put("admin_level", String.valueOf(acc.getInt("admin_level")))
                .put("backoffice_active", String.valueOf(acc.getInt("backoffice_active")));
        StubServers.sendJson(ex, 200, new JSONArray().put(new JSONArray().put(r)));
    }

    /** Registry entries whose tax number (digits of vatid1) equals the digits of value. */
    private void searchFirms(HttpExchange ex, String value) throws Exception {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        JSONArray found = new JSONArray();
        for (int i = 0; i < firms.length() && !digits.isEmpty(); i++) {
            JSONObject firm = firms.getJSONObject(i);
            if (firm.getString("vatid1").replaceAll("\\D", "").equals(digits)) found.put(firm);
        }
        StubServers.sendJson(ex, 200, found);
    }

    /** The account's stored PKCS12 file, served once: it is removed after the download. */
    private void loadAndRemoveCert(HttpExchange ex, JSONObject acc, String m, String fileName) throws Exception {
        String email = acc.getString("email");
        if (!"load-and-remove".equals(m) || !"fiscalcert.p12".equals(fileName.trim())
                || !acc.has("cert_file") || !certsTaken.add(email)) {
            StubServers.send(ex, 404, "text/plain", "Datoteka ni naložena.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServers.send(ex, 200, "application/x-pkcs12", Files.readAllBytes(dir.resolve(acc.getString("cert_file"))));
    }

    /**
     * Each line's title must be an item code of the account's catalogue (or "code: descr", as the
     * items2 pull names them). All found: a new document; otherwise the codes not found.
     */
    private void inventoryDoc(HttpExchange ex, JSONObject acc, Map<String, String> f) throws Exception {
        JSONArray lines;
        try {
            lines = new JSONArray(f.getOrDefault("data", ""));
        } catch (JSONException e) {
            StubServers.sendJson(ex, 400, new JSONArray().put("error").put(new JSONObject().put("errmsg", "Postavke niso veljaven JSON.")));
            return;
        }
        String date = f.getOrDefault("date_created", "");
        SimpleDateFormat dmy = new SimpleDateFormat("dd.MM.yyyy");
        dmy.setLenient(false);
        try {
            dmy.parse(date);
        } catch (ParseException e) {
            StubServers.sendJson(ex, 400, new JSONArray().put("error").put(new JSONObject().put("errmsg", "Napačen datum: " + date)));
            return;
        }
        if (lines.length() == 0) {
            StubServers.sendJson(ex, 400, new JSONArray().put("error").put(new JSONObject().put("errmsg", "Dokument nima postavk.")));
            return;
        }
        Set<String> codes = new HashSet<>();
        JSONArray items = acc.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            codes.add(decode(it.getString("code")));
            codes.add(decode(it.getString("code")) + ": " + decode(it.optString("descr")));
        }
        JSONObject missing = new JSONObject();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            String title = line == null ? "" : line.optString("title");
            if (!codes.contains(title)) missing.put(title, "item not exists");
            else if (line.optDouble("qty", 0) <= 0) missing.put(title, "wrong quantity");
        }
        if (missing.length() > 0) {
            StubServers.sendJson(ex, 200, new JSONArray().put("error").put(missing));
            return;
        }
        JSONObject doc;
        synchronized (inventoryDocs) {
            int n = inventoryDocs.size() + 1;
            doc = new JSONObject()
                    .put("docid", 500 + n)
                    .put("docnum", "IZD-" + date.substring(6) + "-" + String.format("%04d", n))
                    .put("whfrom", acc.getLong("warehouse_id"));
            doc.put("checksum", StubServers.hex("SHA-1", (doc.getString("docnum") + "|" + date + "|"
                    + f.get("contact_to_reg") + "|" + lines).getBytes(StandardCharsets.UTF_8)));
            inventoryDocs.add(new JSONObject(doc.toString()).put("email", acc.getString("email"))
                    .put("date_created", date).put("contact_to_reg", f.get("contact_to_reg"))
                    .put("device", f.get("device")).put("lines", lines));
        }
        StubServers.sendJson(ex, 200, new JSONArray().put(new JSONArray().put(doc.put("err", 0))));
    }

    /** The entities that the app's ApiTextDecoder turns back into characters. */
    private static String decode(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Stores one bill (data = JSON object with local_id, doc_num, items, ...); a resend is kept once. */
    private void syncBill(HttpExchange ex, JSONObject acc, String data) throws Exception {
        JSONObject bill;
        try {
            bill = new JSONObject(data == null ? "" : data);
            bill.getLong("local_id");
            bill.getString("doc_num");
            bill.getJSONArray("items");
        } catch (JSONException e) {
            StubServers.sendJson(ex, 400, new JSONArray().put("error").put("Neveljaven račun: " + e.getMessage()));
            return;
        }
        int id;
        synchronized (syncedBills) {
            id = -1;
            for (int i = 0; i < syncedBills.size() && id < 0; i++) {
                JSONObject b = syncedBills.get(i);
                if (b.getString("email").equals(acc.getString("email")) && b.getLong("local_id") == bill.getLong("local_id")
                        && b.optString("tax_id").equals(bill.optString("tax_id"))) id = i + 1;
            }
            if (id < 0) {
                syncedBills.add(bill.put("email", acc.getString("email")));
                id = syncedBills.size();
            }
        }
        StubServers.sendJson(ex, 200, new JSONArray().put("OK").put(id));
    }
}
