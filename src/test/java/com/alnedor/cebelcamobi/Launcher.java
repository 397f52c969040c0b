/*
 * Starts the app's launcher activity under Robolectric, as the home screen would start it, and
 * then dumps what that screen shows. It prints the title, every visible non-empty text and the
 * latest toast, and saves a PNG of the whole window. `start` first resolves the activity from the
 * package's MAIN/LAUNCHER intent. It then builds the activity with that intent and only afterwards
 * reads and draws its views, so the resolve, build and read order matters. `printTexts` walks the
 * view tree recursively from the content frame.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README "Start"): Robolectric builds the manifest's LAUNCHER
 * activity as Android would (ApplicationMy first), this prints the texts the screen shows and saves
 * a screenshot of the window as target/front-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi", application = ApplicationMy.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ApplicationMy app = AppTestSupport.app();
        AppTestSupport.standIns(); // the stand-in servers, with the URL settings pointed at them

        // Limiting the intent to the app's own package makes resolveActivity pick this app's
        // launcher entry. If the manifest declares none, launcher is null and the next line
        // throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // Setting the class name makes the intent explicit, so the built activity receives the
        // same intent a launch from the home screen gives it.
        main.setClassName(app, launcher.activityInfo.name);
        // setup() runs the first lifecycle through resume, so the views and any startup toast
        // exist before they are read. asSubclass throws ClassCastException if the resolved class
        // is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        // An AppCompat screen with a support action bar shows that bar's title, which can differ
        // from the window title; every other screen falls back to getTitle().
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("== " + launcher.activityInfo.name + " ==");
        System.out.println("[title] " + title);
        View decor = screen.getWindow().getDecorView();
        printTexts(screen.findViewById(android.R.id.content));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());

        // The bitmap takes the decor view's laid-out size, so the shot covers the whole window.
        // Because the class sets native graphics mode, draw renders real pixels into it.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/front-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/front-screen.png");
    }

    /**
     * Depth first, parents before children. An INVISIBLE or GONE view is skipped with its whole
     * subtree, so hidden forms print nothing. Buttons and edit fields are TextViews, so they print
     * under their own class name, tagged when disabled.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("[" + v.getClass().getSimpleName() + (v.isEnabled() ? "" : ", disabled") + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
