/*
 * Runs the app's server jobs end to end under Robolectric against the StubServers set up before
 * each test. The servers field records what the server received (clock calls, synced bills,
 * inventory documents) so tests can check it. Each test starts the front screen and drives it
 * through the options menu (pickMenu), started screens (next) and toasts (toastAfter). It waits
 * for server calls with awaitTasks, which relies on AsyncTasks running one after another. Results
 * are read from the UI, the app's preferences and its SQLite tables. A test stores the account
 * token with linked() before the front screen starts, so the start-up clock call is made for that
 * account. It types the admin code before using menus that only admin mode offers.
 */
package com.alnedor.cebelcamobi.api;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.PosSQLiteHelper;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityAccount;
import com.alnedor.cebelcamobi.activities.ActivityFirm;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.activities.FragmentFirmSettings;
import com.alnedor.cebelcamobi.admin.AdminTestSupport;
import com.alnedor.cebelcamobi.services.SyncBillsService;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServers;

/** The jobs that talk to the app's server (its stand-in in stubs/server), each run from the front screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiJobsTest {

    /**
     * Recreated before each test, so the recorded calls start empty.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppTestSupport.standIns();
        // The token is also held in this static field, which outlives a test in the same JVM, so
        // it is cleared and a test that needs it stores it through linked().
        ApplicationMy.API_TOKEN = null;
    }

    /** The front screen, once its clock call at start has come back. */
    private ActivityFront startFront() {
        // setup() runs the screen through its start-up, which starts the clock call; awaitTasks
        // then waits for its answer.
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        awaitTasks();
        return front;
    }

    /** Waits until the AsyncTasks started so far (they run one after another) have finished and reported back. */
    private static void awaitTasks() {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
        // only after the background work of every task already queued.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits up to 15 s, then idles the main looper so the finished tasks' onPostExecute
        // callbacks run.
        idleUntil(() -> done.getCount() == 0, 15000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the options menu as the screen builds it now; fails when it is not offered. */
    private static void pickMenu(Activity activity, String title) {
        // Only onPrepareOptionsMenu is called, so the items found are the ones that method adds to
        // the empty menu. Nothing is idled after the pick; callers wait as their job needs.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("menu has no " + title);
    }

    private static boolean menuHas(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return true;
        return false;
    }

    /**
     * Takes the next started intent off the shadow's queue, checks it targets cls, and builds that
     * screen through setup().
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String toastAfter(Runnable click) {
        // Resetting first keeps an earlier toast from satisfying the wait.
        ShadowToast.reset();
        click.run();
        // The click may start a server call, so the wait allows up to 10 s for a toast to appear.
        idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void signIn(ActivityAccount account, String email, String pwd) {
        ((EditText) account.findViewById(R.id.etEmail)).setText(email);
        ((EditText) account.findViewById(R.id.etPassword)).setText(pwd);
        account.findViewById(R.id.btSignin).performClick();
    }

    /**
     * A wrong password gives an error toast and leaves the app unlinked; the right one links it
     * and swaps the layouts. A ping fills in the plan "Plus…", the active back office and admin
     * code "2468". Unlinking restores the sign-in form. A second account on the Mini plan, with 26
     * bills in 30 days (one over its 25), is asked to upgrade.
     */
    @Test
    public void accountSignInPlanInfoPingAndUnlink() {
        ActivityFront front = startFront();
        pickMenu(front, "Poveži dostop");
        ActivityAccount account = next(front, ActivityAccount.class);
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegister).getVisibility());

        assertEquals("Napaka: Napačni vstopni podatki za Čebelca BIZ",
                toastAfter(() -> signIn(account, "trgovina@primer.si", "napacno")));
        assertFalse(ApplicationMy.areWeLinkedToServer(app()));

        assertEquals("Aplikacija je bila uspešno povezana.",
                toastAfter(() -> signIn(account, "trgovina@primer.si", "geslo123")));
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegistered).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.layoutRegister).getVisibility());
        assertEquals("Računov v zadnjih 30 dneh: 0", text(account, R.id.textViewBillCount));
        assertEquals("/", text(account, R.id.textViewAppPlanValue));

        account.findViewById(R.id.buttonPingServer).performClick();
        idleUntil(() -> text(account, R.id.textViewAppPlanValue).startsWith("Plus"), 10000);
        assertEquals("Aktiven", text(account, R.id.textViewBackofficeValue));
        assertEquals("2468", app().getAdminCode());

        account.findViewById(R.id.buttonUnregister).performClick();
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegister).getVisibility());
        assertFalse(ApplicationMy.areWeLinkedToServer(app()));

        // The Mini plan over 25 bills in 30 days asks for an upgrade.
        for (int i = 0; i < 26; i++) soldToday();
        signIn(account, "mini@primer.si", "mini-geslo");
        // No toast is awaited here, so the sign-in's task is waited for directly.
        awaitTasks();
        account.findViewById(R.id.buttonPingServer).performClick();
        awaitTasks();
        assertEquals("Mini (do 25 računov / mesec)", text(account, R.id.textViewAppPlanValue));
        assertEquals("Ni aktiven", text(account, R.id.textViewBackofficeValue));
        assertEquals("Računov v zadnjih 30 dneh: 26 - PROSIMO NADGRADITE", text(account, R.id.textViewBillCount));
    }

    /**
     * The account token that linked() stores, as a sign-in would leave it.
     */
    private static final String TOKEN = "b23b8b5d5275b96bd19fe53324f268538dd5582b";

    /** The app as left by an earlier sign-in to the shop account trgovina@primer.si. */
    private static void linked() {
        app().saveInvfoxToken(TOKEN);
    }

    /**
     * Opens the "Omogoči upravljanje" dialog, types the code, confirms it and idles, so the toast
     * or the new admin state is in place when this returns.
     */
    private static AlertDialog typeAdminCode(ActivityFront front, String code) {
        pickMenu(front, "Omogoči upravljanje");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * While the clock call has not answered, the Administration button is visible. Its answer
     * stores admin code "2468", plan 2 and level 2, which hides the button and two menu entries. A
     * wrong code leaves them hidden with a toast; the right code turns on admin mode and shows
     * them, and "Izklopi upravljanje" hides the button again.
     */
    @Test
    public void clockAtStartStoresAdminCodeAndTheAdministrationGateFollowsIt() {
        linked();
        CountDownLatch answer = new CountDownLatch(1);
        // This blocking task is queued first, so the screen's clock task queues behind it and
        // cannot answer until countDown. It gives up after 15 s, and an interrupt just ends it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { // holds back the clock call until the screen is up
            try {
                answer.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // The screen is built without awaitTasks, so its state can be checked before the answer
        // arrives.
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        View admin = front.findViewById(R.id.btAdministration);
        assertEquals(View.VISIBLE, admin.getVisibility());
        answer.countDown();
        awaitTasks();
        assertEquals("2468", app().getAdminCode());
        assertEquals(2, app().getAppPlan());
        assertEquals(2, (int) app().getAdminLevel());
        assertEquals(View.GONE, admin.getVisibility());
        assertFalse(menuHas(front, "Poveži dostop"));
        assertFalse(menuHas(front, "Nastavitve programa"));

        typeAdminCode(front, "1234");
        assertEquals("Napačno geslo", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, admin.getVisibility());

        typeAdminCode(front, "2468");
        assertTrue(app().isInAdminMode());
        assertEquals(View.VISIBLE, admin.getVisibility());
        assertTrue(menuHas(front, "Nastavitve programa"));

        pickMenu(front, "Izklopi upravljanje");
        assertEquals(View.GONE, admin.getVisibility());
    }

    /**
     * The first start calls the clock, and its record is removed so only later calls show. A
     * second start before the stored next date makes no call. A ping from the account screen calls
     * anyway and sends this install's identifier as "device". A tap on the Program tab's version
     * line makes the next start call again.
     */
    @Test
    public void clockCallIsSkippedBeforeItsNextDateUnlessForced() {
        linked();
        startFront();
        assertNotNull(servers.api.clocks.remove("trgovina@primer.si"));

        ActivityFront again = startFront();
        assertFalse(servers.api.clocks.containsKey("trgovina@primer.si"));

        typeAdminCode(again, "2468");
        pickMenu(again, "Poveži dostop");
        ActivityAccount account = next(again, ActivityAccount.class);
        account.findViewById(R.id.buttonPingServer).performClick();
        awaitTasks();
        // remove both takes out the recorded call and returns its parameters for the device check.
        assertEquals(ClockerToServer.getInstallIdentifier(app()), servers.api.clocks.remove("trgovina@primer.si").get("device"));

        // A tap on the version line of the Program tab makes the next start call again.
        programTab(again).findViewById(R.id.tvVersion).performClick();
        startFront();
        assertTrue(servers.api.clocks.containsKey("trgovina@primer.si"));
    }

    /**
     * Two sales are stored, then a front screen started with the token only in the preferences
     * must start SyncBillsService. The service sends both bills in sale order, and a later tick
     * sends nothing more. The account screen then shows the last sync time without an error.
     */
    @Test
    public void frontScreenStartsTheBillSyncWhichSendsEachNewBillOnce() throws Exception {
        linked();
        startFront(); // its clock call stores the account's backoffice_active = 1
        AdminTestSupport.noFiscalMode();
        AdminTestSupport.sell(1, "toast", 2);
        AdminTestSupport.sell(2, "paintball", 1);
        ApplicationMy.API_TOKEN = null; // a new process: the token only in the preferences
        ActivityFront front = startFront();
        Intent sync = null;
        // Drains every started service intent and keeps the last one aimed at SyncBillsService.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SyncBillsService.class.getName())) sync = i;
        }
        assertNotNull("the bill sync was not started", sync);
        // Started services are only recorded by Robolectric, so the test creates the service
        // itself and starts it with the found intent.
        ServiceController<SyncBillsService> service = Robolectric.buildService(SyncBillsService.class, sync).create().startCommand(0, 1);
        String lastBill = firstRow("select max(_id) from bill");
        // The sync is complete when its srvsync row's last_id reaches the highest bill id; this
        // waits up to 10 s.
        idleUntil(() -> lastBill.equals(firstRow("select last_id from srvsync where ds = 'bill'")), 10000);
        assertEquals(2, servers.api.syncedBills.size());
        for (int i = 0; i < 2; i++) {
            JSONObject bill = servers.api.syncedBills.get(i);
            // doc_num follows the sales: 1 for the toast bill, 2 for the paintball bill.
            assertEquals(String.valueOf(i + 1), bill.getString("doc_num"));
            assertEquals(i == 0 ? "toast" : "paintball", bill.getJSONArray("items").getJSONObject(0).getString("name"));
        }

        // the next tick, 15 minutes later, has nothing new to send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        Thread.sleep(1500);
        // The stored answer still names 2 bills, so the tick sent nothing new.
        assertEquals("[\"OK\",2]", firstRow("select response_text from srvsync where ds = 'bill'"));
        service.destroy();
        typeAdminCode(front, "2468");
        pickMenu(front, "Poveži dostop");
        String shown = text(next(front, ActivityAccount.class), R.id.textViewLastBillSync);
        assertTrue(shown, shown.startsWith("Zadnja sinhronizacija: ") && !shown.contains("ERROR"));
    }

    /**
     * Opens a new helper for each query, and try-with-resources closes both the cursor and the
     * database. It returns null when the query yields no row.
     */
    private static String firstRow(String sql) {
        try (SQLiteDatabase db = new PosSQLiteHelper(app()).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Front screen (linked, clock done) → admin mode with the account's code → Administration. */
    private static ActivityPOS2 openAdministration(ActivityFront front) {
        typeAdminCode(front, "2468");
        front.findViewById(R.id.btAdministration).performClick();
        ActivityPOS2 admin = next(front, ActivityPOS2.class);
        shadowOf(Looper.getMainLooper()).idle();
        return admin;
    }

    /** Picks a command of the Administration menu's import/export list. */
    private static void importExport(ActivityPOS2 admin, String command) {
        pickMenu(admin, "Uvoz/Izvoz podatkov");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (command.equals(list.getListView().getAdapter().getItem(i))) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no command " + command);
    }

    /** Taps the tab with the given title and returns the view of its content. */
    private static View tab(Activity host, int tabHostId, String title) {
        TabHost tabs = host.findViewById(tabHostId);
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View indicator = tabs.getTabWidget().getChildTabViewAt(i);
            TextView label = indicator.findViewById(android.R.id.title);
            if (label != null && title.contentEquals(label.getText())) {
                indicator.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return tabs.getCurrentView();
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /**
     * The first items pull adds 6 and the services pull adds 2. A second items pull updates the
     * same 6 instead of adding them again. The pulled names then appear in the Items tab and in
     * the POS screen's add list.
     */
    @Test
    public void pullItemsAndServicesFromTheServer() {
        linked();
        ActivityPOS2 admin = openAdministration(startFront());

        assertEquals("dodanih: 6, posodobljenih: 0", toastAfter(() -> importExport(admin, "Čebelca: Pridobi artikle")));
        assertEquals("dodanih: 2, posodobljenih: 0", toastAfter(() -> importExport(admin, "Čebelca: Pridobi storitve")));
        assertEquals("dodanih: 0, posodobljenih: 6", toastAfter(() -> importExport(admin, "Čebelca: Pridobi artikle")));

        List<String> items = rows(tab(admin, android.R.id.tabhost, admin.getString(R.string.tab_items)).findViewById(android.R.id.list), R.id.name);
        assertTrue(items.containsAll(List.of("Kava", "Čaj", "Sir & šunka", "Dostava na dom", "paintball")));

        // Registered premises are seeded before the front screen's POS button is used.
        AppTestSupport.seedPremisesRegisteredForTest();
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        front.findViewById(R.id.buttonEnterPOS).performClick();
        ActivityPOS1 pos = next(front, ActivityPOS1.class);
        List<String> shop = rows(tab(pos, R.id.tabhost1, pos.getString(R.string.tab_add)).findViewById(R.id.list1), R.id.project);
        assertTrue(shop.containsAll(List.of("Kava", "Dostava na dom")));
    }

    /**
     * An unknown tax number gives an error toast and leaves the name empty. "SI87654321" fills the
     * name, street, postal code, city and the tax-registered box. Adding then shows a toast and a
     * list row with the firm.
     */
    @Test
    public void customersTabLooksUpAFirmByTaxNumberAndFillsTheForm() {
        linked();
        ActivityPOS2 admin = openAdministration(startFront());
        View customers = tab(admin, android.R.id.tabhost, admin.getString(R.string.tab_customers));
        customers.findViewById(R.id.buttonAdd).performClick();
        EditText taxNum = customers.findViewById(R.id.fieldTaxNum);
        EditText name = customers.findViewById(R.id.fieldName);

        taxNum.setText("99999999");
        assertEquals("Napaka: Podjetje s to davčno ni bilo najdeno.",
                toastAfter(() -> customers.findViewById(R.id.buttonSearch).performClick()));
        assertEquals("", name.getText().toString());

        taxNum.setText("SI87654321");
        customers.findViewById(R.id.buttonSearch).performClick();
        awaitTasks();
        assertEquals("Primer d.o.o.", name.getText().toString());
        assertEquals("Slovenska cesta 10", ((EditText) customers.findViewById(R.id.fieldStreet)).getText().toString());
        assertEquals("1000", ((EditText) customers.findViewById(R.id.fieldPostal)).getText().toString());
        assertEquals("Ljubljana", ((EditText) customers.findViewById(R.id.fieldCity)).getText().toString());
        assertTrue(((CheckBox) customers.findViewById(R.id.checkTaxReg)).isChecked());

        assertEquals("Dodan: Primer d.o.o.", toastAfter(() -> customers.findViewById(R.id.buttonAdd).performClick()));
        assertTrue(rows(customers.findViewById(android.R.id.list), R.id.project).contains("Primer d.o.o."));
    }

    /** A bill sold today at the current premises in test mode: name and quantity pairs. */
    private static void soldToday(Object... lines) {
        // Bills are stored with today's date at 10:00, so they fall within the last 30 days.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SQLiteDatabase db = new PosSQLiteHelper(app()).getWritableDatabase();
        // Each bill gets doc_num 1, operator 1, test_mode 1 and the current location, whatever
        // bills already exist.
        db.execSQL("insert into bill (id_firm, id_location, doc_num, date_created, doc_type, id_operator, test_mode) values (1, ?, 1, ?, 0, 1, 1)",
                new Object[]{app().state.getId_location(), today + " 10:00:00"});
        for (int i = 0; i < lines.length; i += 2) {
            // Copies price and tax from the item with that name into the newest bill; a name
            // missing from the item table adds no line. For example, ("Kava", 2, "Rogljič", 1)
            // adds two lines with qty 2 and 1.
            db.execSQL("insert into bill_b (id_bill, id_item, name, qty, price, tax, discount) "
                    + "select (select max(_id) from bill), _id, name, ?, price, tax, 0 from item where name = ?", new Object[]{lines[i + 1], lines[i]});
        }
        db.close();
    }

    /**
     * Lists the docnum of every stored warehouse document, in the order the query returns them.
     */
    private static List<String> invtdocNumbers() {
        SQLiteDatabase db = new PosSQLiteHelper(app()).getReadableDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery("select docnum from invtdoc", null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        db.close();
        return out;
    }

    /** Administration menu → "Odpiši zalogo" → the preview's "Ustvari dokument"; returns the dialog that answers. */
    private static AlertDialog writeOffStock(ActivityPOS2 admin) {
        pickMenu(admin, "Odpiši zalogo");
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(preview).getTitle().toString().startsWith("Pregled dokumenta za "));
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitTasks();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(answer != preview);
        return answer;
    }

    /**
     * Items are pulled first, so the sold Kava and Rogljič are known. The document sent to the
     * server lists them with qty "2.00", and its docnum is shown, stored once, and offered in the
     * day's reports. After a toast sale, toast is not among the pulled items, so the write-off is
     * refused with toast listed, and no second document is stored.
     */
    @Test
    public void stockWriteOffMakesADocumentShownInReportsOrListsUnknownCodes() throws Exception {
        linked();
        ActivityPOS2 admin = openAdministration(startFront());
        toastAfter(() -> importExport(admin, "Čebelca: Pridobi artikle"));
        soldToday("Kava", 2, "Rogljič", 1);

        AlertDialog made = writeOffStock(admin);
        assertEquals("Dokument uspešno ustvarjen", shadowOf(made).getTitle().toString());
        JSONObject doc = servers.api.inventoryDocs.get(servers.api.inventoryDocs.size() - 1);
        JSONArray lines = doc.getJSONArray("lines");
        assertEquals("Kava", lines.getJSONObject(0).getString("title"));
        assertEquals("2.00", lines.getJSONObject(0).getString("qty"));
        assertEquals("Rogljič", lines.getJSONObject(1).getString("title"));
        assertTrue(shadowOf(made).getMessage().toString().contains("Številka dokumenta: " + doc.getString("docnum")));
        assertEquals(List.of(doc.getString("docnum")), invtdocNumbers());

        ListView days = tab(admin, android.R.id.tabhost, admin.getString(R.string.tab_reports)).findViewById(android.R.id.list);
        // The long-press listener is called directly for row 0, with a null view and id 0.
        days.getOnItemLongClickListener().onItemLongClick(days, null, 0, 0);
        AlertDialog reports = ShadowAlertDialog.getLatestAlertDialog();
        int n = reports.getListView().getAdapter().getCount();
        int pick = -1;
        for (int i = 0; i < n; i++) if ("Prenosi v skladišče (1)".equals(reports.getListView().getAdapter().getItem(i))) pick = i;
        shadowOf(reports).clickOnItem(pick);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) shown.findViewById(R.id.text)).getText().toString().contains("Dokument:        " + doc.getString("docnum")));

        soldToday("toast", 1);
        AlertDialog refused = writeOffStock(admin);
        assertEquals("Šifre artiklov niso bile najdene", shadowOf(refused).getTitle().toString());
        // The refusal dialog's view is a ScrollView whose first child is the text of missing item
        // names.
        TextView missing = (TextView) ((ScrollView) shadowOf(refused).getView()).getChildAt(0);
        assertTrue(missing.getText().toString().contains("• toast\n\n"));
        assertEquals(1, invtdocNumbers().size());
    }

    /** Front screen (in admin mode) → menu "Nastavitve programa" → the Program tab. */
    private static View programTab(ActivityFront front) {
        pickMenu(front, "Nastavitve programa");
        ActivityFirm settings = next(front, ActivityFirm.class);
        ((TabLayout) settings.findViewById(R.id.tabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentFirmSettings) return f.getView();
        }
        throw new AssertionError("no Program tab");
    }

    /**
     * Downloading the certificate asks for its password. A wrong password shows a toast and keeps
     * the dialog open; the right one imports the certificate and shows the loaded layout. The
     * front screen's certificate check then reports the certificate's tax number.
     */
    @Test
    public void programTabDownloadsTheCertificateAndSetsItsPassword() {
        linked();
        ActivityFront front = startFront();
        typeAdminCode(front, "2468");
        View program = programTab(front);
        assertEquals(View.VISIBLE, program.findViewById(R.id.layoutLoadCert).getVisibility());

        program.findViewById(R.id.buttonLoadCertInvoiceFox).performClick();
        awaitTasks();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vnesi geslo dig. potrdila", shadowOf(password).getTitle().toString());
        EditText input = password.findViewById(R.id.editTextInput);
        input.setText("napacno");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Napačno vnešeno geslo. Popravite vnos in poskusite znova.", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        input.setText("geslo-potrdila");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Geslo je pravilno. Potrdilo je bilo uspešno uvoženo.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, program.findViewById(R.id.layoutLoadedCert).getVisibility());

        // The front screen's certificate check reads it with that password: it holds the tax number of the
        // account's firm (87654321), not of this app's firm.
        pickMenu(front, "Preizkus povezave s FURS");
        // Picks the third entry of the check list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("(87654321) ni enaka vaši davčni"));
    }
}
