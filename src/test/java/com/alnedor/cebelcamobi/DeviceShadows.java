package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that make Robolectric behave as a device where the app relies on it; every test runs with
 * them (src/test/resources/robolectric.properties).
 */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /**
     * Robolectric's own TabHost shadow keeps the tabs in a list of its own and never starts a tab's
     * activity. This empty shadow (with RealTabSpec) lets the framework's TabHost run: indicators
     * in the TabWidget, tab activities started by the LocalActivityManager (ActivityPOS1's tabs).
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Robolectric's Activity shadow answers getParent() from a field of its own, which only its
     * activity controller sets: a tab activity started by the LocalActivityManager gets its parent
     * as on a device, from Activity.attach.
     */
    @Implements(Activity.class)
    public static class TabChildActivity extends ShadowActivity {
        @RealObject
        private Activity self;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(self, "mParent");
        }
    }

    /** The LocalActivityManager's start asks whether an intent is an SDK sandbox activity's: none here. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** As on a device, a toast made on a thread without a looper throws. */
    @Implements(Toast.class)
    public static class LooperToast extends ShadowToast {
        @Implementation
        protected void __constructor__(Context context) {
            if (Looper.myLooper() == null) {
                throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
            }
            super.__constructor__(context);
        }
    }
}
