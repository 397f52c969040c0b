/*
 * Drives the app's Dropbox features under Robolectric: linking and unlinking from the front
 * screen's status dialog, database and certificate backups, and a report export from
 * Administration. Each is checked against the tokens and files of the stub Dropbox server that
 * standIns() returns. The static helpers fake Dropbox's sign-in by filling AuthActivity.result,
 * read the stored credential from the "AppPref" preferences, and find and click dialog list items
 * by label. Every test calls standIns() before building ActivityFront. signOut() clears the
 * sign-in result after each test so no token carries into the next.
 */
package com.alnedor.cebelcamobi.dropbox;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.AppTestSupport.idleUntil;
import static com.alnedor.cebelcamobi.AppTestSupport.standIns;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.PosSQLiteHelper;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Days;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import stubs.DropboxServer;

/** Dropbox from the front screen and Administration, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    @After
    public void signOut() {
        // AuthActivity.result is static, so without this reset a token set by signInReturns()
        // would still be there when the next test's screens resume.
        AuthActivity.result = null;
    }

    /** A token of the stand-in in the given state ("valid" or "expired"). */
    static String token(String state) {
        // Scans the stub server's token map, where each key is a token and its value is a state,
        // and returns the first token whose state equals the argument. With several matches, the
        // iteration order decides which one is returned.
        for (Iterator<String> it = standIns().dropbox.tokens.keys(); it.hasNext(); ) {
            String t = it.next();
            if (state.equals(standIns().dropbox.tokens.optString(t))) return t;
        }
        // Fails the test outright when the stub server holds no token in that state, rather than
        // handing back null.
        throw new AssertionError(state);
    }

    /** Plays Dropbox's sign-in: the result its AuthActivity leaves for Auth.getDbxCredential(). */
    static void signInReturns(String token) {
        // The same token goes in as both access token and secret. The app only sees this result
        // when a screen next resumes and asks for the credential.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", token).putExtra("ACCESS_SECRET", token)
                .putExtra("UID", "1").putExtra("CONSUMER_KEY", "stubappkey");
    }

    static String credential() {
        // Null means the app holds no link. Tests assert null after unlinking and after an expired
        // token, and check that a linked credential string contains the token.
        return app().getSharedPreferences("AppPref", 0).getString("dbx-credential", null);
    }

    /** Taps the status area and returns its dialog. */
    static AlertDialog statusDialog(ActivityFront front) {
        // ShadowAlertDialog keeps the last dialog shown, so if the click opened nothing this
        // returns an older dialog from an earlier step.
        front.findViewById(R.id.status_area).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(AlertDialog dialog, String label) {
        // Labels are matched with equals() against the adapter items, so the items must be strings
        // equal to the label. The first match is clicked, and a missing label fails the test.
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /**
     * Does the same lookup as pick() but only reports whether the label is listed; it tells the
     * linked menu from the unlinked one.
     */
    static boolean offers(AlertDialog dialog, String label) {
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) if (label.equals(items.getItem(i))) return true;
        return false;
    }

    @Test
    public void linkAndUnlinkFromTheStatusArea() {
        standIns();
        // The controller is kept so the test can later pause and resume the screen, which is when
        // the sign-in result is picked up.
        ActivityController<ActivityFront> c = Robolectric.buildActivity(ActivityFront.class).setup();
        ActivityFront front = c.get();

        // Choosing the link item must only launch AuthActivity; the test then plays that
        // activity's result itself.
        pick(statusDialog(front), "Poveži z Dropbox dostopom");
        Intent started = shadowOf(front).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());

        signInReturns(token("valid"));
        // Pausing and resuming makes the front screen collect AuthActivity.result and store it
        // under "dbx-credential".
        c.pause().resume();
        assertTrue(credential().contains(token("valid")));
        AlertDialog linked = statusDialog(front);
        assertEquals("Varnostno kopiranje", shadowOf(linked).getTitle());
        assertTrue(offers(linked, "Ustvari varnostno kopijo na Dropbox"));

        pick(linked, "Razkleni Dropbox");
        // Unlinking removes the stored credential. The resume that follows checks that the
        // credential is not restored from AuthActivity.result, which still holds the valid token.
        assertNull(credential());
        c.pause().resume();
        assertNull(credential());
        assertTrue(offers(statusDialog(front), "Poveži z Dropbox dostopom"));
    }

    @Test
    public void databaseBackupReachesTheStandIn() throws Exception {
        DropboxServer dropbox = standIns().dropbox;
        signInReturns(token("valid"));
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        // The backup file is named after today's date string. A leftover from an earlier run is
        // removed first, so the wait below only ends on a fresh upload.
        String name = "/varnostna_kopija_" + app().getCurrentDateString() + ".mkv";
        dropbox.files.remove(name);

        pick(statusDialog(front), "Ustvari varnostno kopijo na Dropbox");
        // The upload finishes asynchronously, so the test idles until the file appears, within the
        // given limit.
        idleUntil(() -> dropbox.files.containsKey(name), 10000);
        byte[] db = Files.readAllBytes(app().getDatabasePath(app().getDatabaseName()).toPath());
        // The uploaded bytes must equal the app's SQLite database file byte for byte.
        assertArrayEquals(db, dropbox.files.get(name).content());
        TextView status = front.findViewById(R.id.tvStatusMsg);
        idleUntil(() -> status.getText().toString().startsWith("Zadnja varnostna kopija:"), 5000);
    }

    @Test
    public void expiredTokenIsReportedAndSignInRestarts() {
        standIns();
        // The expired token still links the app, so the backup item is offered, but the upload is
        // expected to fail.
        signInReturns(token("expired"));
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();

        pick(statusDialog(front), "Ustvari varnostno kopijo na Dropbox");
        // The latest toast must become the sign-in-again message, while showedToast below checks
        // that the expiry notice was also shown at some point.
        idleUntil(() -> "Dropbox povezava je potekla. Prijavite se ponovno in poskusite še enkrat."
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(ShadowToast.showedToast("Dropbox dostop je potekel. Poskusite ponovno."));
        // After the failure the credential is dropped and sign-in is started again. The status
        // line stays on the no-backup-yet text because no backup succeeded.
        assertNull(credential());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Varnostne kopije še niste naredili. Kliknite tu.",
                ((TextView) front.findViewById(R.id.tvStatusMsg)).getText().toString());
    }

    /** Front screen > Administration, as the user opens it. */
    static ActivityPOS2 administration(ActivityFront front) {
        front.findViewById(R.id.btAdministration).performClick();
        // The click only records an intent, so the Administration screen is built from that intent
        // to mirror the user opening it.
        Intent intent = shadowOf(front).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityPOS2.class, intent).setup().get();
    }

    @Test
    public void certificateBackupFromAdministration() throws Exception {
        DropboxServer dropbox = standIns().dropbox;
        dropbox.files.remove("/my_cert.p12");
        byte[] cert = app().getAssets().open("testcert.p12").readAllBytes();
        // The certificate comes from the test assets and is written as cert.p12 in the app's files
        // directory. The test then expects it on the server under /my_cert.p12 with the same
        // bytes.
        Files.write(new File(app().getFilesDir(), "cert.p12").toPath(), cert);
        signInReturns(token("valid"));
        ActivityPOS2 admin = administration(Robolectric.buildActivity(ActivityFront.class).setup().get());

        RoboMenu menu = new RoboMenu(admin);
        // The menu is built by hand with a RoboMenu, and both callbacks run in the framework's
        // order before the lookup by title.
        admin.onCreateOptionsMenu(menu);
        admin.onPrepareOptionsMenu(menu);
        MenuItem importExport = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Uvoz/Izvoz podatkov".equals(menu.getItem(i).getTitle().toString())) importExport = menu.getItem(i);
        }
        // If no item carries that title, importExport is still null when it is passed here.
        admin.onOptionsItemSelected(importExport);
        AlertDialog commands = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        pick(commands, "Dropbox: Izvozi Dig. potrdilo");

        idleUntil(() -> dropbox.files.containsKey("/my_cert.p12"), 10000);
        assertArrayEquals(cert, dropbox.files.get("/my_cert.p12").content());
    }

    @Test
    public void reportExportWhileLinkedGoesToDropbox() {
        DropboxServer dropbox = standIns().dropbox;
        String today = app().getCurrentDateString();
        // a sale of today (test mode, premises 1) for the day list
        android.database.sqlite.SQLiteDatabase db = new PosSQLiteHelper(app()).getWritableDatabase();
        // Inserts one test-mode sale for firm 1 and premises 1, so the reports day list has a row
        // for today to long-press.
        db.execSQL("insert into bill (id_firm, id_location, doc_num, date_created, doc_type, id_operator, test_mode)"
                + " values (1, 1, 1, ?, 0, 1, 1)", new Object[]{today + " 10:00:00"});
        // last_insert_rowid() ties this bill line to the bill row inserted just before it on the
        // same connection.
        db.execSQL("insert into bill_b (id_bill, id_item, name, qty, price, tax, discount)"
                + " values (last_insert_rowid(), 1, 'toast', 2, 5, 22, 0)");
        db.close();
        String name = "/prodaja_racuni_TEST1_B1_" + today + ".xls";
        // The file is removed and looked up by the lower-cased path, while the toast check below
        // expects the original casing without the leading slash.
        dropbox.files.remove(name.toLowerCase());
        signInReturns(token("valid"));
        ActivityPOS2 admin = administration(Robolectric.buildActivity(ActivityFront.class).setup().get());

        ((android.widget.TabHost) admin.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Poročila");
        // The Reports tab is an embedded activity of the TabHost, reached through the local
        // activity manager by the tab's tag.
        ActivityPOS2Days reports = (ActivityPOS2Days) admin.getLocalActivityManager().getActivity("Poročila");
        ListView days = reports.getListView();
        // Row 0 is today's day, the only sale seeded. The listener is invoked directly with a null
        // view.
        days.getOnItemLongClickListener().onItemLongClick(days, null, 0, 0);
        pick((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "Izvoz poročil na Dropbox");

        idleUntil(() -> dropbox.files.containsKey(name.toLowerCase()), 10000);
        byte[] xls = dropbox.files.get(name.toLowerCase()).content();
        // Only the first four bytes of the exported file are compared, against a fixed signature,
        // instead of parsing the spreadsheet.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(xls, 4));
        idleUntil(() -> ShadowToast.showedToast("Datoteka izvozena v Dropbox: " + name.substring(1)), 5000);
        // The fallback toast would mean the upload failed and the report was saved locally
        // instead.
        assertFalse(ShadowToast.showedToast("Prenos v Dropbox ni uspel. Shranjujem lokalno …"));
    }
}
