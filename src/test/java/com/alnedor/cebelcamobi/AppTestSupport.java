package com.alnedor.cebelcamobi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.utils.TaskFursCall;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** What the tests share: the app as Robolectric starts it, and waiting for its background work. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    private static StubServers standIns;

    /** The stand-in servers of stubs/ (started once, on free loopback ports) with the app's URL settings pointed at them. */
    public static StubServers standIns() {
        if (standIns == null) {
            try {
                startJsseWithoutConscrypt();
                standIns = StubServers.start(0, 0, 0);
                setStatic(TaskApiCall.class, "rootUrl", standIns.apiRootUrl());
                setStatic(TaskFursCall.class, "rootUrlTest", standIns.fursRootUrl());
                setStatic(TaskMBillsCall.class, "rootUrl", standIns.mbillsRootUrl());
                setStatic(TaskMBillsCall.class, "rootUrl2", standIns.mbillsRootUrl());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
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

    private static void setStatic(Class<?> cls, String name, String value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
}
