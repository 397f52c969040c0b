package com.alnedor.cebelcamobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.utils.DbxRequestConfigFactory;
import com.alnedor.cebelcamobi.utils.TaskFursCall;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttpRequestor;
import com.squareup.okhttp.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.StubServers;

/** What the tests share: the app as Robolectric starts it, and waiting for its background work. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    private static StubServers standIns;

    /** The stand-in servers of stubs/ (started once, on free loopback ports), the app's settings pointed at them. */
    public static StubServers standIns() {
        try {
            if (standIns == null) {
                startJsseWithoutConscrypt();
                standIns = StubServers.start(0, 0, 0);
            }
            setStatic(TaskApiCall.class, "rootUrl", standIns.apiRootUrl());
            setStatic(TaskFursCall.class, "rootUrlTest", standIns.fursRootUrl());
            setStatic(TaskMBillsCall.class, "rootUrl", standIns.mbillsRootUrl());
            setStatic(TaskMBillsCall.class, "rootUrl2", standIns.mbillsRootUrl());
            DbxRequestConfigFactory.requestor = dropboxRequestor(standIns);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return standIns;
    }

    /**
     * The stand-ins' TLS (the JDK's SunJSSE) sets up its EC groups once per JVM, through the first
     * provider that offers EC parameters. Robolectric puts Conscrypt first, which cannot read the
     * binary curves, and SunJSSE then fails for good; so it is started here with Conscrypt out of the way.
     */
    private static void startJsseWithoutConscrypt() throws Exception {
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        java.security.Security.removeProvider("Conscrypt");
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1);
        }
    }

    /**
     * The Dropbox SDK's requestor for the stand-in: every https://host of the SDK (api, content)
     * goes to dropboxHost(), and only the stand-in CA (ca.crt) is trusted.
     */
    public static HttpRequestor dropboxRequestor(StubServers s) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(s.dir.resolve("ca.crt"))) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        OkHttpClient client = new OkHttpClient();
        client.setSslSocketFactory(tls.getSocketFactory());
        client.interceptors().add(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().httpUrl().newBuilder().host("localhost").port(s.dropboxPort()).build())
                .build()));
        return new OkHttpRequestor(client);
    }

    private static void setStatic(Class<?> cls, String name, String value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The activity of the tab on show in a screen's TabHost (tabs started by a LocalActivityManager). */
    public static android.app.Activity currentTab(android.widget.TabHost tabHost) {
        android.view.ViewGroup content = tabHost.getCurrentView().findViewById(android.R.id.content);
        return (android.app.Activity) content.getChildAt(0).getContext();
    }

    /** The shadow socket's output (what the app wrote), read on its own thread while the app writes. */
    public static java.io.ByteArrayOutputStream socketOutput(android.bluetooth.BluetoothDevice device) throws java.io.IOException {
        java.io.InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    public static ApplicationMy app() {
        return (ApplicationMy) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background threads and AsyncTasks go on meanwhile). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The seed premises marked registered at the test fiscal server, so that the POS opens in test mode. */
    public static void seedPremisesRegisteredForTest() {
        DataSourceLocation dsl = new DataSourceLocation(app());
        dsl.open();
        dsl.markRegistered(app().state.getId_location(), true, true);
        dsl.close();
    }

    /** The front screen as the launcher opens it; the day's clock call counts as done, so no server is asked. */
    public static ActivityController<ActivityFront> startFront() {
        ClockerToServer.saveNextRequestDate(app(), 1);
        return Robolectric.buildActivity(ActivityFront.class).setup();
    }

    /** The options menu item with this title as the activity builds its menu now, or null when it is not offered. */
    public static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** A tap as the user makes it: only on an enabled view; then what it posted (dialog buttons post their clicks) runs. */
    public static void tap(View v) {
        if (!v.isEnabled()) throw new AssertionError("view is disabled");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
