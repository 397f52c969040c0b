package com.alnedor.cebelcamobi.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the administration's tabs run as on a device (@Config(shadows = {Host, Spec, Tabs})).
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own, and the framework's
 * LocalActivityManager needs process parts Robolectric lacks. So the framework's TabHost runs, and
 * the tabs' activities are started with Robolectric's ActivityController as children of the host
 * (created, started, resumed; in single mode the previous tab's activity is paused).
 */
public final class RealTabHost {
    private RealTabHost() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Tabs {
        private Activity parent;
        private boolean singleMode;
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        private String current;
        private boolean resumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
            this.singleMode = singleMode;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            if (id.equals(current)) return getActivity(id).getWindow();
            if (singleMode) pauseCurrent();
            ActivityController<? extends Activity> c = started.get(id);
            if (c == null) {
                try {
                    c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                shadowOf(c.get()).setParent(parent);
                started.put(id, c);
                c.create().start().postCreate(null);
            }
            current = id;
            c.resume();
            resumed = true;
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = started.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : getActivity(current);
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null && !resumed) {
                started.get(current).resume();
                resumed = true;
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            pauseCurrent();
        }

        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            pauseCurrent();
            for (ActivityController<? extends Activity> c : started.values()) c.stop().destroy();
            started.clear();
            current = null;
        }

        private void pauseCurrent() {
            if (current != null && resumed) {
                started.get(current).pause();
                resumed = false;
            }
        }
    }
}
