package com.alnedor.cebelcamobi.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * On API 36+ draws the app's activities edge-to-edge and pads the root view
 * of each non-floating activity window by the system bar and display cutout
 * insets, so content stays clear of the system bars.
 */
public final class Android16Insets {

    private Android16Insets() {}

    /**
     * True from API 36 upward; below that register() installs nothing, so older versions keep the
     * platform's own window fitting.
     */
    public static boolean isRequired() {
        return Build.VERSION.SDK_INT >= 36; // Build.VERSION_CODES.BAKLAVA
    }

    public static void register(Application app) {
        if (!isRequired()) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
            // Runs after the activity's onCreate has returned, so a layout set there is already in
            // the decor view when install() looks for the content root.
            @Override public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                // Only handle the app's own activities.
                if (!activity.getClass().getName().startsWith("com.alnedor.cebelcamobi.")) return;
                Android16Insets.install(activity);
            }
        });
    }

    private static void install(Activity act) {
        // Skip child activities embedded in a parent activity.
        if (act.getParent() != null) return;
        // Skip floating windows such as dialogs.
        TypedArray a = act.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        boolean floating = a.getBoolean(0, false);
        a.recycle();
        if (floating) return;

        // With decor fitting off, the window draws behind the bars, and only the listener below
        // keeps content clear of them.
        WindowCompat.setDecorFitsSystemWindows(act.getWindow(), false);
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        // A decor with no child has no root to pad, so the window is left untouched.
        if (decor.getChildCount() == 0) return;
        installOnWindowRoot(decor.getChildAt(0));
    }

    static void installOnWindowRoot(View windowRoot) {
        // The starting padding is captured once, so every inset pass adds to it rather than to the
        // last pass's result. With top padding 8 and a 63 px status bar, each pass gives 71, not
        // 71, then 134.
        final int leftPad = windowRoot.getPaddingLeft();
        final int topPad = windowRoot.getPaddingTop();
        final int rightPad = windowRoot.getPaddingRight();
        final int bottomPad = windowRoot.getPaddingBottom();
        final int systemMask = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();
        ViewCompat.setOnApplyWindowInsetsListener(windowRoot, (v, insets) -> {
            Insets bars = insets.getInsets(systemMask);
            v.setPadding(
                leftPad + bars.left,
                topPad + bars.top,
                rightPad + bars.right,
                bottomPad + bars.bottom
            );
            // Consume the system bar and cutout insets once they are applied as padding,
            // so child views don't apply them again.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(systemMask, Insets.NONE)
                .setInsetsIgnoringVisibility(systemMask, Insets.NONE)
                .setDisplayCutout(null)
                .build();
        });
        // Posting a fresh inset request makes the listener run even when the window's insets were
        // dispatched before it was attached.
        windowRoot.post(() -> ViewCompat.requestApplyInsets(windowRoot));
    }
}
