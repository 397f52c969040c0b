/*
 * Drives the app's online-order automation end to end under Robolectric. Each test starts from the
 * front screen and enters the POS activity, then loads queued orders, runs the background order
 * check, redeems reward codes, posts a finalized bill, or sends a bill through a QR code and back.
 * The tests share the server object s, whose automation order queue and posted-bill list are
 * cleared in setUp, and the application app, whose state (current bill, current table) the
 * assertions read. Helpers build orders as JSON in the shape the server returns, open POS tabs,
 * press Enter in fields, wait for toasts and render bill lines as text for comparison.
 */
package com.alnedor.cebelcamobi.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.DeviceShadows;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFirm;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.QRScannerActivity;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceSetup;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.services.CheckForProposalService;
import com.alnedor.cebelcamobi.utils.TableUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.mlkit.common.MlKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.StubServers;

/** Online orders and the shop's automation service, each job from the front screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrdersTest {

    /**
     * Toast text expected when an order is requested before the automation URLs and tokens are
     * configured; loadOrderFromMenu checks for it before going through the setup dialog.
     */
    private static final String SET_IT_UP = "Nastavite Avtomatizacijo na Nastavitve programa > Program.";

    /**
     * Server object shared with the application: automation.orders is the queue that loading an
     * order drains, and automation.postedBills collects the bills the app sends after finalizing.
     */
    private StubServers s;
    private ApplicationMy app;

    @Before
    public void setUp() throws Exception {
        s = AppTestSupport.standIns();
        app = AppTestSupport.app();
        // The stand-in lives as long as the test JVM: each test sets the queue it needs.
        s.automation.orders.clear();
        s.automation.postedBills.clear();
        // Stores Long.MAX_VALUE under clock_next_request, and commit() writes it synchronously, so
        // the value is in place before any activity built below reads the preferences.
        app.getSharedPreferences("AppPref", 0).edit().putLong("clock_next_request", Long.MAX_VALUE).commit();
        AppTestSupport.seedPremisesRegisteredForTest();
    }

    @Test
    public void loadOrderFromMenu() throws Exception {
        // One queued order with one line: price 1.2, quantity 2, tax 9.5 (set in queueOrder).
        queueOrder("Miza 4", "Novak", "Kava", 1.2, 2);
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        ActivityPOS1 pos = enterPos(front);
        // Automation is not configured yet, so this request only produces the SET_IT_UP toast.
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal));
        assertEquals(SET_IT_UP, ShadowToast.getTextOfLatestToast());

        // Settings > Program > automation, as the user sets it up
        front.onOptionsItemSelected(menuItem(front, 4 /* "Nastavitve programa" */));
        // The menu item started ActivityFirm; building it from that recorded intent gives it the
        // extras the front screen passed.
        ActivityFirm firm = Robolectric.buildActivity(ActivityFirm.class, shadowOf(front).getNextStartedActivity()).setup().get();
        ((TabLayout) firm.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Runs the work the tab switch posted, so the automation button's page is present before
        // it is clicked.
        ShadowLooper.idleMainLooper();
        firm.findViewById(R.id.buttonSetupAutomation).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextOderUrl)).setText(s.automationUrl("order"));
        ((EditText) dialog.findViewById(R.id.editTextOderToken)).setText(s.automation.tokens.get("order"));
        // The positive button saves the URL and token; idling lets the save's posted work finish
        // before the POS screen asks again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // With automation set, the order is fetched off the main thread, so the test waits for the
        // toast instead of asserting at once.
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal));
        waitForToast("**Vsebina ra\u010duna je bila dodana");
        assertEquals("Miza 4", TableUtils.getTagName(app, app.state.getId_lTag()));
        // lines() shows the gross price, so the 1.2 sent in the order comes back as 1.2 after the
        // stored price is multiplied by 1.095 and rounded to cents.
        assertEquals(Collections.singletonList("Kava x2.0 @1.2"), lines(app.state.getId_bill()));
        // Loading took the order off the server queue.
        assertEquals(0, s.automation.orders.size());

        // the loaded line has no catalogue item; on the cart tab it is edited like any other line
        Activity cart = openTab(pos, 1);
        ListView cartLines = cart.findViewById(R.id.list1);
        // Clicking row 0 with the adapter's own view opens the line editor dialog for that line.
        cartLines.performItemClick(cartLines.getAdapter().getView(0, null, cartLines), 0, cartLines.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        // Increment then save takes the quantity from 2 to 3.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btnIncQty).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Kava x3.0 @1.2"), lines(app.state.getId_bill()));
        // Total 3 × 1.2 = 3.6, formatted with the app's numberFormat so the expected text follows
        // the same locale as the screen.
        assertEquals("Za plačilo: " + ApplicationMy.numberFormat.format(3.6), ((TextView) cart.findViewById(R.id.textView1)).getText().toString());

        // The queue is now empty, so a third request reports that no orders are waiting.
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal));
        waitForToast("**Ni naro\u010dil v \u010dakalni vrsti");
    }

    /** APICaller's order check as well: the count reaches the POS screen; the poll takes no order. */
    @Test
    public void orderCheckShowsWaitingOrdersUntilToggledOff() throws Exception {
        setAutomation();
        queueOrder("Miza 4", "Novak", "Kava", 1.2, 2);
        queueOrder("Prevzem 17", "splet-17", "\u010caj", 1.42, 1);
        ActivityPOS1 pos = enterPos(Robolectric.buildActivity(ActivityFront.class).setup().get());
        ServiceController<CheckForProposalService> service = Robolectric.buildService(CheckForProposalService.class);
        // Registers the service's binder, so when the app binds to CheckForProposalService it
        // connects to this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckForProposalService.class), service.get().onBind(null));

        // The toggle only records a start request; the next line creates the service and delivers
        // that intent by hand (flags 0, startId 1).
        pos.onOptionsItemSelected(menuItem(pos, R.id.toggle_order_api_checking));
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TextView notice = pos.findViewById(R.id.tvProposalWaitingNotification);
        // Idles the main looper until the notice shows, with 10000 as the limit passed to
        // idleUntil.
        AppTestSupport.idleUntil(() -> notice.getVisibility() == View.VISIBLE, 10000);
        assertEquals("\u010cakata 2 spletni naro\u010dili", notice.getText().toString());
        // The check only counts: both orders are still queued.
        assertEquals(2, s.automation.orders.size());

        // Tapping the notice loads the first order queued, the one for "Miza 4".
        notice.performClick();
        waitForToast("**Vsebina ra\u010duna je bila dodana");
        assertEquals("Miza 4", TableUtils.getTagName(app, app.state.getId_lTag()));
        assertEquals(View.GONE, notice.getVisibility());

        // The second toggle must both stop the service and drop its binding; either alone leaves
        // it running.
        pos.onOptionsItemSelected(menuItem(pos, R.id.toggle_order_api_checking));
        assertEquals(CheckForProposalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue("stopped but still bound: the service would poll on", shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void rewardCodeInCartBarcodeField() throws Exception {
        setAutomation();
        ActivityPOS1 pos = enterPos(Robolectric.buildActivity(ActivityFront.class).setup().get());
        Activity cart = openTab(pos, 1);
        ((TabHost) pos.findViewById(R.id.tabhost1)).getTabWidget().getChildAt(1).performLongClick();
        // enter() types into this field and presses Enter; values starting with "reward:" are
        // looked up as reward codes.
        EditText barcode = cart.findViewById(R.id.etBarcode);

        enter(barcode, "reward:KAVA2024");
        waitForToast("**Nagrada je bila dodana ra\u010dunu");
        // A reward is added as its own line at price 0.
        assertEquals(Collections.singletonList("Kava (nagrada) x1.0 @0.0"), lines(app.state.getId_bill()));

        enter(barcode, "reward:NI-TAKE-KODE");
        waitForToast("**Koda nagrade ni veljavna");

        // Tables mode (Administration > Options) and no table chosen: the bill refuses the reward
        // and says so, on the screen, not on the task's thread.
        DataSourceSetup setups = new DataSourceSetup(app);
        // Writes a setup record with ltag_mode 1 and reloads it, so the running app switches to
        // tables mode.
        setups.open();
        RecordSetup tables = app.getLastSetup();
        tables.setLtag_mode(1);
        setups.addRecord(tables);
        setups.close();
        app.loadActualAppSetup();
        // A new document clears the current bill, so no table is chosen for the next reward.
        pos.onOptionsItemSelected(menuItem(pos, R.id.new_document));
        enter(barcode, "reward:POPUST10");
        // The reward is still found (same toast text), but the bill is not created: enter_table is
        // shown and id_bill stays 0.
        waitForToast("**Nagrada je bila dodana ra\u010dunu");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.enter_table)));
        assertEquals(0, app.state.getId_bill());
    }

    @Test
    public void finalizedBillIsPostedToTheShop() throws Exception {
        setAutomation();
        // Quotes in the table and customer names check that they survive encoding into the posted
        // bill unchanged.
        queueOrder("Miza \"7\"", "Gostilna \"Pri lipi\"", "Kava", 1.2, 3);
        // Sets nofiscal mode and persists it with saveState before the POS activity reads the
        // state.
        app.state.setNofiscal_mode(true);
        app.saveState();
        ActivityPOS1 pos = enterPos(Robolectric.buildActivity(ActivityFront.class).setup().get());
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal));
        waitForToast("**Vsebina ra\u010duna je bila dodana");
        long idBill = app.state.getId_bill();

        Activity payment = openTab(pos, 2);
        ListView methods = payment.findViewById(android.R.id.list);
        // Picks the first payment method row.
        shadowOf(methods).performItemClick(0); // Gotovina: paid in full
        payment.findViewById(R.id.btFinalize).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Posting happens off the main thread; the test waits until the server has recorded a
        // bill, then for the success toast.
        AppTestSupport.idleUntil(() -> !s.automation.postedBills.isEmpty(), 10000);
        waitForToast("**Podatki poslani na API");
        com.fasterxml.jackson.databind.JsonNode bill = s.automation.postedBills.get(0);
        DataSourceBill bills = new DataSourceBill(app);
        bills.open();
        // bill_num must equal the local bill's document number, read back from the database by
        // idBill.
        assertEquals("" + bills.getRecord(idBill).getDoc_num(), bill.get("bill_num").asText());
        bills.close();
        // Gross value 3 × 1.2 = 3.6; tax_value is the 9.5% share in it: 3.6 − 3.6 / 1.095 ≈ 3.6 −
        // 3.2877 = 0.3123.
        assertEquals(3.6, Double.parseDouble(bill.get("value").asText()), 0.001);
        assertEquals(3.6 - 3.6 / 1.095, Double.parseDouble(bill.get("tax_value").asText()), 0.001);
        assertEquals("Miza \"7\"", bill.get("tag_name").asText());
        assertEquals("Gostilna \"Pri lipi\"", bill.get("customer_ident").asText());
    }

    @Test
    public void qrOrderScanReadsWhatShowBillAsQrOrderWrites() throws Exception {
        setAutomation();
        queueOrder("Miza 4", "Novak", "Kava", 1.2, 2);
        // QR-orders mode makes finalizing show the bill as a QR code; saved before the POS
        // activity starts.
        app.state.setQr_orders(true);
        app.saveState();
        ActivityPOS1 pos = enterPos(Robolectric.buildActivity(ActivityFront.class).setup().get());
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal));
        waitForToast("**Vsebina ra\u010duna je bila dodana");
        // Lines as loaded, kept to compare with the lines rebuilt from the scanned code.
        List<String> written = lines(app.state.getId_bill());

        // Finalize tab in QR-orders mode: the bill shown as a QR order
        Activity payment = openTab(pos, 2);
        shadowOf((ListView) payment.findViewById(android.R.id.list)).performItemClick(0);
        payment.findViewById(R.id.btFinalize).performClick();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reads the bitmap out of the dialog's ImageView and decodes it back to the text the app
        // encoded.
        String qrText = decodeQr(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageViewQRCode)).getDrawable()).getBitmap());
        shown.dismiss();

        // Another register: "load proposal QR" opens the scanner, which returns the decoded text
        pos.onOptionsItemSelected(menuItem(pos, R.id.new_document));
        // The new, empty bill receives the scanned order; this menu item starts QRScannerActivity
        // for a result.
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal_qr));
        Intent scan = shadowOf(pos).getNextStartedActivityForResult().intent;
        assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());
        // ML Kit initialization and the camera permission let the scanner activity start without
        // finishing itself.
        MlKit.initialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        assertFalse(Robolectric.buildActivity(QRScannerActivity.class, scan).setup().get().isFinishing());
        // Delivers the decoded text as SCAN_RESULT, the way the scanner returns it.
        shadowOf(pos).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrText));

        assertEquals("Naro\u010dilo prejeto in dodano na ra\u010dun", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("Napaka 5491"));
        assertEquals("Miza 4", TableUtils.getTagName(app, app.state.getId_lTag()));
        DataSourceBill bills = new DataSourceBill(app);
        bills.open();
        // The bill created from the scan is tied to the table named in the order.
        assertEquals(app.state.getId_lTag(), bills.getRecord(app.state.getId_bill()).getId_tag());
        bills.close();
        // Round trip: the same lines that were encoded into the code.
        assertEquals(written, lines(app.state.getId_bill()));

        // an order with a line that cannot be read adds none of its lines
        pos.onOptionsItemSelected(menuItem(pos, R.id.load_proposal_qr));
        scan = shadowOf(pos).getNextStartedActivityForResult().intent;
        // Appends one more |-separated line; the whole order is rejected, and the bill is left
        // with no lines.
        shadowOf(pos).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrText + "|Kava;x;1.0;22.0;0.0;1"));
        assertEquals("Napaka pri obdelavi naro\u010dila", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), lines(app.state.getId_bill()));
    }

    // ------------------------------------------------------------------ helpers

    private ActivityPOS1 enterPos(ActivityFront front) {
        // Builds the POS activity from the intent the button started, then idles so its startup
        // work has run before the test uses it.
        front.findViewById(R.id.buttonEnterPOS).performClick();
        ActivityPOS1 pos = Robolectric.buildActivity(ActivityPOS1.class, shadowOf(front).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return pos;
    }

    /** What the Program tab's automation dialog saves (set through the screen in loadOrderFromMenu). */
    private void setAutomation() {
        // The eight values are passed in order URL, token pairs; the second pair is null because
        // no test here uses it.
        app.setAutomationSetup(s.automationUrl("order"), s.automation.tokens.get("order"), null, null,
                s.automationUrl("billpost"), s.automation.tokens.get("billpost"),
                s.automationUrl("reward"), s.automation.tokens.get("reward"));
    }

    private void queueOrder(String table, String customer, String item, double price, double qty) throws Exception {
        // Builds an order with tag_name, pickup_at, customer_ident and a single item carrying
        // name, tax 9.5, price, qty and discount 0.
        s.automation.orders.add(new JSONObject().put("tag_name", table).put("pickup_at", "12:30").put("customer_ident", customer)
                .put("items", new JSONArray().put(new JSONObject().put("name", item).put("tax", 9.5).put("price", price).put("qty", qty).put("discount", 0))));
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Reads the item from the shadow's options menu, which exists only after the activity
        // created it (setup() does that).
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static Activity openTab(ActivityPOS1 pos, int index) {
        TabHost tabs = pos.findViewById(R.id.tabhost1);
        // Clicks the tab, idles so the switch completes, then returns the activity now shown in
        // it.
        tabs.getTabWidget().getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
        return AppTestSupport.currentTab(tabs);
    }

    private static void enter(EditText field, String text) {
        field.setText(text);
        // Sends only ACTION_DOWN for Enter; the field's key handling acts on that single event.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void waitForToast(String text) {
        // Compares against the latest toast only, so a toast that already shows the same text
        // satisfies it at once.
        AppTestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The bill's lines as "name xqty @gross price". */
    private List<String> lines(long idBill) {
        DataSourceBillB ds = new DataSourceBillB(app);
        ds.open();
        List<String> out = new ArrayList<>();
        for (RecordBillB b : ds.getRecordsOf(idBill)) {
            // Gross price = stored price × (1 + tax / 100), rounded to cents: e.g. 1.0959 × 1.095
            // × 100 = 120.0 → 1.2; qty is a double, so 2 prints as "2.0".
            out.add(b.getName() + " x" + b.getQty() + " @" + Math.round(b.getPrice() * (1 + b.getTax() / 100) * 100) / 100.0);
        }
        ds.close();
        return out;
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        // Copies the pixels as ARGB ints, the row stride equal to the width, for the luminance
        // source.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, unrotated, so it skips
        // searching for it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
