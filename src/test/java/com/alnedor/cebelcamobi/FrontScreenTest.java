/*
 * Drives ActivityFront through Robolectric as a user would. Each test seeds data through the app's
 * data sources or its SQLite helper, starts the screen with startFront, taps views or picks menu
 * items, then reads labels, dialogs, toasts and the next started activity. The shared app instance
 * carries state between steps: saveState() writes changes, and app().onCreate() reloads them from
 * the database, standing in for a restart before the screen is started again. Small static helpers
 * read a view's text, list a dialog's items and add premises rows.
 */
package com.alnedor.cebelcamobi;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.AppTestSupport.menuItem;
import static com.alnedor.cebelcamobi.AppTestSupport.startFront;
import static com.alnedor.cebelcamobi.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.datasources.DataSourceCurrentState;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceOperator;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app's start and the jobs of the front screen, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class FrontScreenTest {

    /**
     * Returns the shown label of the view under id; buttons work too, being TextViews, while any
     * other view type throws ClassCastException.
     */
    private static String text(ActivityFront front, int id) {
        return ((TextView) front.findViewById(id)).getText().toString();
    }

    /**
     * Collects each adapter item's toString, so a picker's choices compare as a list, for example
     * List.of("ANA", "PRODAJALEC1").
     */
    private static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    /**
     * Inserts one premises row with the given name, register and the two flags, opening and
     * closing the source around it; id 0 is passed in and the id that addRecord returns is handed
     * back.
     */
    private static long addPremises(String name, String reg, boolean registeredTest, boolean closed) {
        DataSourceLocation dsl = new DataSourceLocation(app());
        dsl.open();
        RecordLocation rec = dsl.addRecord(new RecordLocation(0, 1, name, reg, "", "", "", "", "", "", "", "", false, "C", registeredTest, closed));
        dsl.close();
        return rec.get_id();
    }

    @Test
    public void startShowsTheSavedStateOrTheDefault() {
        ActivityFront front = startFront().get();
        assertEquals("Podjetje d.o.o.", text(front, R.id.textFirm));
        assertEquals("TEST1-B1", text(front, R.id.buttonLocation));
        assertEquals("PRODAJALEC1", text(front, R.id.buttonOperator));
        assertEquals("Davčna blagajna", text(front, R.id.buttonEnterPOS));
        assertTrue(front.findViewById(R.id.buttonEnterPOS).isEnabled());
        assertEquals(View.VISIBLE, front.findViewById(R.id.btAdministration).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.buttonEnterPOSTaxi).getVisibility());
        assertEquals(front.getString(R.string.no_backup_was_yet_made), text(front, R.id.tvStatusMsg));
        assertTrue(front.getTitle().toString().contains(front.getString(R.string.test_mode)));

        // No saved state: the next start takes the default, firm 1 in test mode, nothing chosen.
        new DataSourceCurrentState(app()) {
            @Override
            public void withOpenDb() {
                // Runs inside the data source's open database, so every saved state row is gone
                // before the restart below.
                deleteAllRecordsIAmSure();
            }
        }.go();
        // onCreate finds the state table empty and so falls back to the default checked next.
        app().onCreate();
        assertEquals(1, app().state.getId_firm());
        assertTrue(app().state.isTest_mode());
        front = startFront().get();
        assertEquals("Izberi prostor", text(front, R.id.buttonLocation));
        assertEquals("Izberi prodajalca", text(front, R.id.buttonOperator));
        // With neither premises nor salesperson chosen, the POS button starts disabled.
        assertFalse(front.findViewById(R.id.buttonEnterPOS).isEnabled());
    }

    @Test
    public void premisesAndSalespersonChosenAreKeptForTheNextStart() {
        // P2 is open but not registered; P3 is registered for test but closed, so the long-press
        // list shows both markers.
        long p2 = addPremises("P2", "K2", false, false);
        addPremises("P3", "K3", true, true);
        DataSourceOperator dso = new DataSourceOperator(app());
        dso.open();
        dso.addRecord(new RecordOperator(0, 1, "ANA", "87654321"));
        dso.close();
        ActivityFront front = startFront().get();

        tap(front.findViewById(R.id.buttonLocation));
        // The short tap leaves out P2 (not registered) and P3 (closed); only the seeded TEST1-B1
        // is offered.
        assertEquals(List.of("TEST1-B1"), items(ShadowAlertDialog.getLatestAlertDialog()));

        front.findViewById(R.id.buttonLocation).performLongClick();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        // The long press lists every premises, here in name order, with the reason a row is
        // unusable appended to its label.
        assertEquals(List.of("P2-K2 [ni potrjeno]", "P3-K3 [zaprto]", "TEST1-B1"), items(all));
        shadowOf(all).clickOnItem(0);
        assertEquals("P2-K2", text(front, R.id.buttonLocation));
        // The unregistered P2 keeps the POS button disabled even though it is now the chosen
        // premises.
        assertFalse(front.findViewById(R.id.buttonEnterPOS).isEnabled());

        tap(front.findViewById(R.id.buttonOperator));
        AlertDialog operators = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("ANA", "PRODAJALEC1"), items(operators));
        shadowOf(operators).clickOnItem(0);
        assertEquals("ANA", text(front, R.id.buttonOperator));

        // Reloading state right after the picks shows both choices were saved at once, not only
        // held in memory.
        app().onCreate();
        assertEquals(p2, app().state.getId_location());
        assertEquals("K2", app().state.getRegister());
        // The salesperson is stored by ANA's tax id, 87654321, not by name.
        assertEquals("87654321", app().state.getOperator_tax_id());
        front = startFront().get();
        assertEquals("P2-K2", text(front, R.id.buttonLocation));
        assertEquals("ANA", text(front, R.id.buttonOperator));
    }

    @Test
    public void enterPosFollowsTheReadinessChecks() {
        addPremises("P2", "K2", false, false);
        ActivityFront front = startFront().get();
        View enterPos = front.findViewById(R.id.buttonEnterPOS);
        front.findViewById(R.id.buttonLocation).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("P2-K2", text(front, R.id.buttonLocation));
        assertFalse(enterPos.isEnabled());

        // Registered at the test server, but no salesperson chosen: refused with the reason.
        AppTestSupport.seedPremisesRegisteredForTest();
        // Operator id 0 stands for no salesperson chosen; saveState persists it before the
        // restart.
        app().state.setId_operator(0);
        app().saveState();
        front = startFront().get();
        enterPos = front.findViewById(R.id.buttonEnterPOS);
        // The button is enabled, so the tap reaches the salesperson check, which shows a toast and
        // starts nothing.
        tap(enterPos);
        assertNull(shadowOf(front).getNextStartedActivity());
        assertEquals(front.getString(R.string.select_salesperson_first), ShadowToast.getTextOfLatestToast());

        tap(front.findViewById(R.id.buttonOperator));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("PRODAJALEC1", text(front, R.id.buttonOperator));
        tap(enterPos);
        assertEquals(ActivityPOS1.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());

        // Out of test mode the premises is not registered: the button is off, and a click is refused with the reason.
        app().state.setTest_mode(false);
        app().saveState();
        front = startFront().get();
        enterPos = front.findViewById(R.id.buttonEnterPOS);
        assertFalse(enterPos.isEnabled());
        // performClick calls the click listener even on a disabled view, so the refusal toast can
        // still be checked.
        enterPos.performClick();
        assertNull(shadowOf(front).getNextStartedActivity());
        assertEquals(front.getString(R.string.location_not_confirmed), ShadowToast.getTextOfLatestToast());

        // In no-fiscal mode no registration is needed.
        app().state.setNofiscal_mode(true);
        app().saveState();
        front = startFront().get();
        // In no-fiscal mode the button carries the plain point-of-sales label instead of the
        // fiscal one.
        assertEquals(front.getString(R.string.point_of_sales), text(front, R.id.buttonEnterPOS));
        tap(front.findViewById(R.id.buttonEnterPOS));
        assertEquals(ActivityPOS1.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminModeNeedsTheAdminCode() {
        // Writes the admin code and level straight into the preferences file the app reads
        // ("AppPref"); with a code set, the front screen starts outside admin mode.
        app().getSharedPreferences("AppPref", 0).edit().putString("admin_code", "4711").putInt("admin_level", 2).commit();
        ActivityFront front = startFront().get();
        assertEquals(View.GONE, front.findViewById(R.id.btAdministration).getVisibility());
        assertNull(menuItem(front, "Nastavitve programa"));

        // Menu items are found by their visible Slovene titles, so a changed title string breaks
        // these lookups.
        front.onOptionsItemSelected(menuItem(front, "Omogoči upravljanje"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("1234");
        // A wrong code only shows the toast; admin mode stays off.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Napačno geslo", ShadowToast.getTextOfLatestToast());
        assertFalse(app().isInAdminMode());

        front.onOptionsItemSelected(menuItem(front, "Omogoči upravljanje"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("4711");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(app().isInAdminMode());
        assertEquals(View.VISIBLE, front.findViewById(R.id.btAdministration).getVisibility());
        assertNotNull(menuItem(front, "Nastavitve programa"));

        // Switching admin mode off asks for no code.
        front.onOptionsItemSelected(menuItem(front, "Izklopi upravljanje"));
        assertFalse(app().isInAdminMode());
        assertEquals(View.GONE, front.findViewById(R.id.btAdministration).getVisibility());
    }

    @Test
    public void instructionsOpenTheirSections() {
        // The instructions list holds 7 sections; picking the fourth (index 3) opens its text in a
        // second dialog.
        ActivityFront front = startFront().get();
        front.onOptionsItemSelected(menuItem(front, "Navodila za uporabo"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, items(menu).size());
        assertEquals("Vnos prodajalcev", items(menu).get(3));
        shadowOf(menu).clickOnItem(3);
        AlertDialog section = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(section).getMessage().toString().contains("PRODAJALCI"));
    }

    @Test
    public void backupStatusAndLocalBackupToStorage() throws Exception {
        // The two status colours as ARGB ints, compared with getCurrentTextColor; with no backup
        // yet, the warning colour shows.
        int standard = 0xFFEEEEEE, exclamation = 0xFFFF5252;
        ActivityFront front = startFront().get();
        TextView status = front.findViewById(R.id.tvStatusMsg);
        assertEquals(exclamation, status.getCurrentTextColor());

        // A Dropbox backup of eight days ago is shown, in the warning colour; one made now, in the standard colour.
        app().getSharedPreferences("AppPref", 0).edit().putLong("last-backup-token", System.currentTimeMillis() - 8 * 86400_000L).commit();
        // The screen is restarted so the status reads the stored time; 8 × 86400000 ms is eight
        // days back.
        front = startFront().get();
        status = front.findViewById(R.id.tvStatusMsg);
        assertTrue(status.getText().toString().startsWith(front.getString(R.string.last_backup_)));
        assertEquals(exclamation, status.getCurrentTextColor());
        // afterDropboxFinished(false) redraws the status with today's date in the locale's date
        // format and switches to the standard colour.
        front.afterDropboxFinished(false);
        assertEquals(front.getString(R.string.last_backup_) + " " + DateFormat.getDateFormat(front).format(new Date()), status.getText().toString());
        assertEquals(standard, status.getCurrentTextColor());

        tap(front.findViewById(R.id.status_area));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The status area opens a list of backup actions; the storage entry is picked by its
        // label, not its position.
        shadowOf(dialog).clickOnItem(items(dialog).indexOf("Varnostna kopija na pomnilnik"));
        // The copy's name is built from today's date string; opening it as SQLite and reading the
        // firm table shows it is a whole database.
        File copy = new File(front.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "varnostna_kopija_" + app().getCurrentDateString() + ".mkv");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select name from firm", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Podjetje d.o.o.", c.getString(0));
        }
    }

    @Test
    public void longPressOnTheFirmWritesTheDaysGradExport() throws Exception {
        // Writes one test-mode bill straight into bill, bill_info and bill_b: document number 5 at
        // TEST1 register B1, 2 items at 10 with tax 22.
        SQLiteDatabase db = new PosSQLiteHelper(app()).getWritableDatabase();
        db.execSQL("insert into bill (_id, id_firm, id_location, doc_num, date_created, test_mode) values (7, 1, 1, 5, datetime('now', 'localtime'), 1)");
        db.execSQL("insert into bill_info (_id, location_id, register_id) values (7, 'TEST1', 'B1')");
        db.execSQL("insert into bill_b (id_bill, id_item, name, qty, price, tax, discount) values (7, 1, 'paintball', 2, 10, 22, 0)");
        ActivityFront front = startFront().get();

        // A long press on the firm name writes the day's export to grad_dnevno.txt in the external
        // documents folder.
        front.findViewById(R.id.textFirm).performLongClick();
        File grad = new File(front.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "grad_dnevno.txt");
        List<String> lines = Files.readAllLines(grad.toPath());
        // One line for the bill, starting with TEST1-B1-5 and holding 24.40, which equals 2 × 10 ×
        // 1.22, then a second line starting with PREIZKUSNI.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("TEST1-B1-5"));
        assertTrue(lines.get(0).contains("24.40"));
        assertTrue(lines.get(1).startsWith("PREIZKUSNI"));
    }
}
