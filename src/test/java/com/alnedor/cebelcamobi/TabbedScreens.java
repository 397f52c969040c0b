package com.alnedor.cebelcamobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabbed screens (TabHost with a LocalActivityManager, as the POS screen has) under Robolectric:
 * TabHost runs the framework's own code in place of Robolectric's ShadowTabHost (which starts no tab
 * activity), and the LocalActivityManager starts each tab's activity through an ActivityController
 * with the screen as its parent, pausing the tab left and resuming the tab shown, as on a device.
 * Use with @Config(shadows = {TabbedScreens.Host.class, TabbedScreens.Spec.class, TabbedScreens.Tabs.class}).
 */
public final class TabbedScreens {
    private TabbedScreens() {
    }

    /** The tab activity on show (a screen's TabHost with LocalActivityManager content). */
    public static Activity currentTab(TabHost tabHost) {
        android.view.ViewGroup content = tabHost.getCurrentView().findViewById(android.R.id.content);
        return (Activity) content.getChildAt(0).getContext();
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Tabs {
        @RealObject
        LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private String current;
        private boolean parentResumed, currentResumed;

        @Implementation
        protected void dispatchCreate(android.os.Bundle state) {
        }

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) {
            if (!id.equals(current)) {
                if (current != null && currentResumed) started.get(current).pause();
                currentResumed = false;
            }
            ActivityController<? extends Activity> c = started.get(id);
            if (c == null) {
                try {
                    c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                c.create().start().postCreate(null);
                started.put(id, c);
            }
            current = id;
            if (parentResumed && !currentResumed) {
                c.resume();
                currentResumed = true;
            }
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = started.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(current);
        }

        @Implementation
        protected void dispatchResume() {
            parentResumed = true;
            if (current != null && !currentResumed) {
                started.get(current).resume();
                currentResumed = true;
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            parentResumed = false;
            if (current != null && currentResumed) {
                started.get(current).pause();
                currentResumed = false;
            }
        }
    }
}
