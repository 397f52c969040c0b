package com.alnedor.cebelcamobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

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
