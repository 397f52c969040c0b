/*
 * Stand-in for the outside servers that the app talks to, which cannot be had here: the app's own
 * server API, the tax authority's fiscal server (FURS), the shop's automation service, mBills' web
 * service and Dropbox's file upload. One program, loopback only, started by the README's command
 * or in-process by the tests (StubServers.start). Each service works on its own data
 * (stubs/server/data.json, read once; all changes stay in memory for the run).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class StubServers {

    /** Folder of data.json and the certificates; system property stubs.dir, else stubs/server. */
    public final Path dir;
    public final ApiServer api;
    public final FursServer furs;
    public final AutomationService automation;
    public final MBillsService mbills;
    public final DropboxServer dropbox;

    private final HttpServer plain;
    private final HttpsServer fursServer;
    private final HttpsServer dropboxServer;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServers(int apiPort, int fursPort, int dropboxPort) throws Exception {
        dir = Paths.get(System.getProperty("stubs.dir", "stubs/server"));
        JSONObject data = new JSONObject(Files.readString(dir.resolve("data.json")));
        JSONObject tls = data.getJSONObject("tls");
        char[] pwd = tls.getString("password").toCharArray();
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve(tls.getString("keystore")))) {
            serverKeys.load(in, pwd);
        }
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(tls.getString("ca")))));

        api = new ApiServer(data, dir);
        furs = new FursServer(data.getJSONObject("furs"), serverKeys, pwd);
        automation = new AutomationService(data.getJSONObject("automation"));
        mbills = new MBillsService(data.getJSONObject("mbills"));
        String dropboxDir = System.getProperty("stubs.dropbox.dir");
        dropbox = new DropboxServer(data.getJSONObject("dropbox"), dropboxDir == null ? null : Paths.get(dropboxDir));

        plain = HttpServer.create(loopback(apiPort), 0);
        // The app's own API, the automation service and mBills all share this one plain-HTTP port
        // on loopback and are told apart only by path prefix, whereas the real ones are separate
        // outside servers.
        plain.createContext("/", guarded(ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/automation/")) automation.handle(ex);
            else if (path.startsWith("/mbills/")) mbills.handle(ex);
            else api.handle(ex);
        }));
        plain.setExecutor(executor);

        fursServer = HttpsServer.create(loopback(fursPort), 0);
        fursServer.setHttpsConfigurator(configurator(tlsContext(serverKeys, pwd, ca), true, "TLSv1.2"));
        fursServer.createContext("/", guarded(furs::handle));
        fursServer.setExecutor(executor);

        dropboxServer = HttpsServer.create(loopback(dropboxPort), 0);
        dropboxServer.setHttpsConfigurator(configurator(tlsContext(serverKeys, pwd, ca), false, "TLSv1.2", "TLSv1.3"));
        dropboxServer.createContext("/", guarded(dropbox::handle));
        dropboxServer.setExecutor(executor);
    }

    /** Starts all stand-ins; a port of 0 takes a free one (see the *Port() methods). */
    public static StubServers start(int apiPort, int fursPort, int dropboxPort) throws Exception {
        StubServers s = new StubServers(apiPort, fursPort, dropboxPort);
        s.plain.start();
        s.fursServer.start();
        s.dropboxServer.start();
        return s;
    }

    public void stop() {
        plain.stop(0);
        fursServer.stop(0);
        dropboxServer.stop(0);
        executor.shutdownNow();
    }

    public int apiPort() { return plain.getAddress().getPort(); }
    public int fursPort() { return fursServer.getAddress().getPort(); }
    public int dropboxPort() { return dropboxServer.getAddress().getPort(); }

    /** TaskApiCall.rootUrl */
    public String apiRootUrl() { return "http://localhost:" + apiPort() + "/API"; }
    /** TaskFursCall.rootUrlTest */
    public String fursRootUrl() { return "https://localhost:" + fursPort() + "/v1"; }
    /** TaskMBillsCall.rootUrl2 and TaskMBillsCall.rootUrl */
    public String mbillsRootUrl() { return "http://localhost:" + apiPort() + "/mbills/MBillsWS"; }
    /** Automation URL for "order", "reward" or "billpost" (Settings > Program > automation). */
    public String automationUrl(String name) { return "http://localhost:" + apiPort() + "/automation/" + name; }
    /** Dropbox host (api and content) for DbxHost; HTTPS with a certificate of the stand-in CA. */
    public String dropboxHost() { return "localhost:" + dropboxPort(); }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stubs.dropbox.dir", args[0]);
        StubServers s = start(18080, 18443, 18444);
        System.out.println("Server stand-ins listening on 127.0.0.1 (data: " + s.dir.resolve("data.json") + ")");
        System.out.println("  TaskApiCall.rootUrl       = " + s.apiRootUrl());
        System.out.println("  TaskFursCall.rootUrlTest  = " + s.fursRootUrl());
        System.out.println("  TaskMBillsCall.rootUrl2   = " + s.mbillsRootUrl());
        System.out.println("  TaskMBillsCall.rootUrl    = " + s.mbillsRootUrl());
        for (String name : new String[]{"order", "reward", "billpost"}) {
            System.out.println("  automation " + name + " URL = " + s.automationUrl(name)
                    + "  token " + s.automation.tokens.get(name));
        }
        System.out.println("  Dropbox host (api, content) = https://" + s.dropboxHost()
                + "  trust " + s.dir.resolve("ca.crt") + (args.length > 0 ? "  files to " + args[0] : ""));
        System.out.println("  Dropbox tokens: " + s.dropbox.tokens);
        System.out.println("  accounts (sign-in), firms, orders and reward codes: see data.json");
        System.out.println("Stop with Ctrl-C.");
    }

    // ---------------------------------------------------------------- shared helpers

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Any exception becomes a 500 with its message, so a bug shows instead of a hung client. */
    private static HttpHandler guarded(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        };
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static SSLContext tlsContext(KeyStore keys, char[] pwd, X509Certificate ca) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        kmf.init(keys, pwd);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static HttpsConfigurator configurator(SSLContext ctx, boolean needClientCert, String... protocols) {
        return new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setProtocols(protocols);
                p.setNeedClientAuth(needClientCert);
                params.setSSLParameters(p);
            }
        };
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** json is a JSONObject, a JSONArray or already JSON text. */
    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Form fields of an x-www-form-urlencoded body or query; undecodable values are kept as sent. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (IllegalArgumentException | IOException ignored) {
            }
            m.put(k, v);
        }
        return m;
    }

    /** User name of a Basic Authorization header, or null. */
    static String basicUser(HttpExchange ex) {
        String[] up = basic(ex);
        return up == null ? null : up[0];
    }

    /** {user, password} of a Basic Authorization header, or null. */
    static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        try {
            String up = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int c = up.indexOf(':');
            return c < 0 ? null : new String[]{up.substring(0, c), up.substring(c + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Token of a Bearer Authorization header, or null. */
    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
