/*
 * Stand-in for mBills' web service as TaskMBillsCall calls it (rootUrl2 and rootUrl both set to
 * http://localhost:PORT/mbills/MBillsWS):
 *   GET  /mbills/MBillsWS/API/v1/system/test
 *   POST /mbills/MBillsWS/API/v1/transaction/sale   -> {"status":0, "statusdescription":"OK", "paymenttokennumber"}
 *   GET  /mbills/MBillsWS/../qrPng/<token>          -> QR code PNG of a known token, 404 otherwise
 * Every call must carry the Basic auth that the client builds: user "<api key>.<10-digit
 * nonce>.<millis>", password SHA-256 hex of user + secret key + the full request URL; the key pair
 * is the one in data.json (the app's placeholders). A nonce is accepted once.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class MBillsService {

    /** Sales made in this run, by payment token. */
    public final Map<String, JSONObject> sales = new ConcurrentHashMap<>();

    private final String apiKey;
    private final String secretKey;
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    MBillsService(JSONObject data) throws JSONException {
        apiKey = data.getString("api_key");
        secretKey = data.getString("secret_key");
    }

    void handle(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String path = uri.normalize().getPath();
        String body = StubServers.body(ex);
        String fullUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        if (!authorized(ex, fullUrl)) {
            StubServers.sendJson(ex, 401, status(401, "Authentication failed"));
        } else if (path.equals("/mbills/MBillsWS/API/v1/system/test") && ex.getRequestMethod().equals("GET")) {
            StubServers.sendJson(ex, 200, status(0, "OK"));
        } else if (path.equals("/mbills/MBillsWS/API/v1/transaction/sale") && ex.getRequestMethod().equals("POST")) {
            sale(ex, body);
        } else if (path.startsWith("/mbills/qrPng/") && sales.containsKey(path.substring(14))) {
            StubServers.send(ex, 200, "image/png", qrPng(path.substring(14)));
        } else {
            StubServers.sendJson(ex, 404, status(404, "Not found"));
        }
    }

    private boolean authorized(HttpExchange ex, String fullUrl) throws Exception {
        String[] up = StubServers.basic(ex);
        if (up == null) return false;
        String[] user = up[0].split("\\.");
        return user.length == 3 && user[0].equals(apiKey) && user[1].matches("\\d{10}") && user[2].matches("\\d+")
                && up[1].equalsIgnoreCase(StubServers.hex("SHA-256", (up[0] + secretKey + fullUrl).getBytes(StandardCharsets.UTF_8)))
                && usedNonces.add(user[1] + "." + user[2]);
    }

    private void sale(HttpExchange ex, String body) throws Exception {
        JSONObject sale;
        try {
            sale = new JSONObject(body);
            if (!(sale.get("amount") instanceof Number) || sale.getDouble("amount") <= 0) throw new JSONException("amount");
            if (!"EUR".equals(sale.getString("currency"))) throw new JSONException("currency");
            for (String k : new String[]{"purpose", "paymentreference", "orderid", "channelid"})
                if (sale.getString(k).isEmpty()) throw new JSONException(k);
        } catch (JSONException e) {
            StubServers.sendJson(ex, 400, status(2, "Invalid request: " + e.getMessage()));
            return;
        }
        String token;
        do {
            token = String.valueOf(100000000L + (long) (random.nextDouble() * 900000000L));
        } while (sales.putIfAbsent(token, sale) != null);
        StubServers.sendJson(ex, 200, status(0, "OK").put("paymenttokennumber", token));
    }

    private static JSONObject status(int status, String description) throws JSONException {
        return new JSONObject().put("status", status).put("statusdescription", description);
    }

    /** PNG of a QR code holding the payment token. */
    private static byte[] qrPng(String token) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(token, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
