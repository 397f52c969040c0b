package com.alnedor.cebelcamobi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnedor.cebelcamobi.datasources.DataSourceLocation;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the app as Robolectric starts it, and waiting for its background work. */
public final class AppTestSupport {
    private AppTestSupport() {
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
