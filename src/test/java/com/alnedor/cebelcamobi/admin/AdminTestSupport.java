package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.bluetooth.BluetoothManager;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.HashSet;

/** What the administration tests share: opening it from the front screen, its tabs, menus, and bills made as the POS makes them. */
public final class AdminTestSupport {
    private AdminTestSupport() {
    }

    /** The front screen, as the launcher starts it (its daily clock call already made today). */
    static ActivityFront front() {
        app().getSharedPreferences("AppPref", 0).edit().putLong("clock_next_request", Long.MAX_VALUE).commit();
        return Robolectric.buildActivity(ActivityFront.class).setup().get();
    }

    /** Front screen → Administration. */
    public static ActivityPOS2 openAdmin(ActivityFront front) {
        front.findViewById(R.id.btAdministration).performClick();
        Intent intent = shadowOf(front).getNextStartedActivity();
        assertNotNull("Administration was not started", intent);
        ActivityPOS2 admin = Robolectric.buildActivity(ActivityPOS2.class, intent).setup().get();
        idle();
        return admin;
    }

    static ActivityPOS2 openAdmin() {
        return openAdmin(front());
    }

    static TabHost tabHost(ActivityPOS2 admin) {
        return admin.findViewById(android.R.id.tabhost);
    }

    /** Taps the tab with the given tag and returns its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(ActivityPOS2 admin, String tag) {
        tabHost(admin).setCurrentTabByTag(tag);
        idle();
        return (T) admin.getLocalActivityManager().getActivity(tag);
    }

    /** The menu item with this title, as the screen's onPrepareOptionsMenu builds it, selected. */
    static boolean selectMenu(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                boolean r = activity.onOptionsItemSelected(item);
                idle();
                return r;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static boolean hasMenu(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return true;
        return false;
    }

    /** Picks the list entry with this label in the latest list dialog. */
    static void pickInDialog(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().equals(label)) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in the dialog");
    }

    /** The entries of the latest list dialog. */
    static List<String> dialogEntries() {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(lv.getAdapter().getItem(i).toString());
        return out;
    }

    static void pressLatest(int whichButton) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(whichButton).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of one view of each row of a list, as its adapter shows them. */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString().replace('\u00a0', ' '));
        }
        return out;
    }

    static int row(ListView list, int textId, String text) {
        int i = rows(list, textId).indexOf(text);
        if (i < 0) throw new AssertionError(text + " not in " + rows(list, textId));
        return i;
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Types into the form's fields: view id, text, view id, text, ... */
    static void type(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Long press on a list row, as the user does it. */
    static void longPress(ListView lv, int position) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, lv.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The shadow printer: a bonded Bluetooth device, connected through the app's BluetoothManager
     * as the POS connects it. What the app writes to it is collected by a thread that drains the
     * shadow socket's 1024-byte pipe.
     */
    static ByteArrayOutputStream connectPrinter() throws Exception {
        ApplicationMy app = app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        BluetoothManager manager = new BluetoothManager(app, null);
        app.setBluetoothManager(manager);
        manager.connectToDevice(adapter.getBondedDevices().iterator().next());
        AppTestSupport.idleUntil(() -> app.getPrinterStatus() == 3, 5000); // connected, not only connecting
        return AppTestSupport.socketOutput(printer);
    }

    /** What reached the printer so far, read as the printer's code page. */
    static String printedText(ByteArrayOutputStream printed, String containing) {
        AppTestSupport.idleUntil(() -> {
            synchronized (printed) {
                return new String(printed.toByteArray(), Charset.forName("cp1250")).contains(containing);
            }
        }, 5000);
        synchronized (printed) {
            return new String(printed.toByteArray(), Charset.forName("cp1250"));
        }
    }

    /**
     * The Downloads folder as the app writes it through MediaStore, which Robolectric lacks (a
     * stream of a content provider's file cannot even be closed there on Java 17): each new
     * Downloads entry the app inserts gets a stream kept here. Make it before the export runs.
     */
    static final class Downloads {
        private final List<ByteArrayOutputStream> opened = new ArrayList<>();

        Downloads() {
            ShadowContentResolver resolver = shadowOf(app().getContentResolver());
            for (int i = 1; i <= 50; i++) {
                resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, i), () -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    opened.add(out);
                    return out;
                });
            }
        }

        /** File name → content, in the order the app saved them. */
        Map<String, byte[]> files() {
            Map<String, byte[]> files = new LinkedHashMap<>();
            int i = 0;
            for (ShadowContentResolver.InsertStatement insert : shadowOf(app().getContentResolver()).getInsertStatements()) {
                if (insert.getUri().equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI) && i < opened.size()) {
                    files.put(insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME), opened.get(i++).toByteArray());
                }
            }
            return files;
        }

        byte[] file(String name) {
            byte[] content = files().get(name);
            if (content == null) throw new AssertionError(name + " not in Downloads: " + files().keySet());
            return content;
        }
    }

    /** The cells of an .xls file's first sheet, as Excel shows them. */
    static List<List<String>> xlsRows(byte[] xls) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter shown = new DataFormatter(Locale.ROOT);
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) cells.add(shown.formatCellValue(cell));
                rows.add(cells);
            }
        }
        return rows;
    }

    /** Runs the main looper on for the given time (delayed posts, such as the export's share offer). */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static RecordItem item(String name) {
        DataSourceItem ds = new DataSourceItem(app());
        ds.open();
        try {
            for (RecordItem i : ds.getAllRecords()) if (i.getName().equals(name)) return i;
        } finally {
            ds.close();
        }
        throw new AssertionError("no item " + name);
    }

    /** The register in no-fiscal mode, as the POS runs it without fiscalisation. */
    public static void noFiscalMode() {
        ApplicationMy app = app();
        app.state.setNofiscal_mode(true);
        app.saveState();
    }

    /** A new bill with the items, left open (unpaid, unissued). */
    static long openBill(Object... itemsAndQuantities) {
        ApplicationMy app = app();
        app.state.setId_bill(0);
        app.saveState();
        for (int i = 0; i < itemsAndQuantities.length; i += 2) {
            app.addItemToBillB2(item((String) itemsAndQuantities[i]), ((Number) itemsAndQuantities[i + 1]).doubleValue(), 0.0, null, null);
        }
        return app.state.getId_bill();
    }

    /** A payment of the bill, as the POS's payment list adds it (when amount is null, the rest to pay as shown, in cents). */
    static void pay(long idBill, long paymentMethod, Double amount) {
        DataSourceBillB dsB = new DataSourceBillB(app());
        dsB.open();
        DataSourceBillP dsP = new DataSourceBillP(app());
        dsP.open();
        dsP.addOrUpdateRecord(new RecordBillP(0, idBill, paymentMethod, amount != null ? amount : Math.round((dsB.getBillSums(idBill)[0] - dsP.getPaidSum(idBill)) * 100) / 100.0, ""));
        dsB.close();
        dsP.close();
    }

    /** The bill finalized as the POS does it in no-fiscal mode (or, fiscal, without waiting for the fiscal server's EOR). */
    static void finalizeBill(long idBill, boolean fiscal) {
        ApplicationMy app = app();
        DataSourceBillB dsB = new DataSourceBillB(app);
        dsB.open();
        DataSourceBillP dsP = new DataSourceBillP(app);
        dsP.open();
        ActivityWithAsyncTask pos = (command, ok) -> app.fiscalisator.finalizeBillLastStep((CommandTaskFursCall) command, app, ok);
        if (fiscal) {
            app.fiscalisator.finalizeAndMaybeFiscalizeBillStep1(idBill, pos, dsB, dsP, true, false, CommandTaskFursCall.action.REPORT_BILL, null);
        } else {
            app.fiscalisator.finalizeBillNoFiscalMode(idBill, pos, dsB, dsP, true);
        }
        dsB.close();
        dsP.close();
        idle();
    }

    /** A bill made as the POS makes it: the items added to a new bill, paid in full with the payment method, finalized in no-fiscal mode. */
    public static long sell(long paymentMethod, Object... itemsAndQuantities) {
        long idBill = openBill(itemsAndQuantities);
        pay(idBill, paymentMethod, null);
        finalizeBill(idBill, false);
        return idBill;
    }

    /** The same in fiscal mode when the POS does not wait for the fiscal server: finalized with its ZOI and bar code, without an EOR. */
    static long sellWithoutEor(long paymentMethod, Object... itemsAndQuantities) {
        long idBill = openBill(itemsAndQuantities);
        pay(idBill, paymentMethod, null);
        finalizeBill(idBill, true);
        return idBill;
    }
}
