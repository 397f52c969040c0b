package com.alnedor.cebelcamobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.activities.ActivityFirm;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Bills;
import com.alnedor.cebelcamobi.activities.FragmentFirmLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.utils.TaskFursCall;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

import stubs.StubServers;

/**
 * The fiscal jobs (FURS, here its stand-in) run from the app's start as a user runs them. The bill
 * tests use the POS in single-screen mode (Settings > Program); without a printer each finalized
 * bill is shown in a dialog (Fiscalizator.finalizeBillLastStep).
 */
@RunWith(RobolectricTestRunner.class)
public class FursJobsTest {

    /**
     * Builds the options menu as the framework does, create then prepare, so items hidden in
     * onPrepareOptionsMenu are not found; matches the visible title and fails the test when
     * nothing matches.
     */
    private static MenuItem optionsMenuItem(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Front screen menu > FURS connection test > one of its options; returns the toast it ends with. */
    private static String frontConnectionTest(int option) {
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        front.onOptionsItemSelected(optionsMenuItem(front, "Preizkus povezave s FURS"));
        int toasts = ShadowToast.shownToastCount();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(option);
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 30000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void echoToTheTestServerShowsSuccess() {
        AppTestSupport.standIns();
        assertEquals("Preizkus povezave s strežnikom je uspel. (TESTNI FURS)", frontConnectionTest(0));
    }

    @Test
    public void echoToAClosedPortShowsTheFailure() throws Exception {
        AppTestSupport.standIns();
        java.lang.reflect.Field url = TaskFursCall.class.getDeclaredField("rootUrlTest");
        url.setAccessible(true);
        Object was = url.get(null);
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket right away leaves
        // nothing listening there, so the echo meets a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url.set(null, "https://localhost:" + port + "/v1");
        try {
            String shown = frontConnectionTest(0);
            assertTrue(shown, shown.startsWith("Napaka! Napaka pri komunikaciji s FURS"));
        } finally {
            url.set(null, was);
        }
    }

    @Test
    public void certificateCheckShowsTheImportedCertificatesExpiry() throws Exception {
        AppTestSupport.standIns();
        // the firm's certificate imported (Settings > Program): here the test certificate, whose OU is the firm's tax number
        ApplicationMy app = AppTestSupport.app();
        // Copies the test certificate from assets into the app's private file cert.p12 and saves
        // its password, as the import in Settings does.
        try (InputStream in = app.getAssets().open("testcert.p12"); OutputStream out = app.openFileOutput("cert.p12", 0)) {
            in.transferTo(out);
        }
        app.saveCertPassword("TEST_CERT_PASSWORD");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = app.getAssets().open("testcert.p12")) {
            ks.load(in, "TEST_CERT_PASSWORD".toCharArray());
        }
        // The expected date comes from the same certificate, so the check holds whatever its
        // validity end is; the dd.MM.yyyy pattern matches the app's message.
        X509Certificate cert = (X509Certificate) ks.getCertificate("testcert");
        assertEquals("Potrdilo poteče: " + new SimpleDateFormat("dd.MM.yyyy").format(cert.getNotAfter()), frontConnectionTest(2));
    }

    @Test
    public void registeringNewPremisesLetsThePosOpenThere() {
        StubServers servers = AppTestSupport.standIns();
        // The controller is kept so the front screen can be paused and resumed after settings
        // close.
        ActivityController<ActivityFront> frontCtl = Robolectric.buildActivity(ActivityFront.class).setup();
        ActivityFront front = frontCtl.get();

        // Settings > premises: a new entry, then "register at FURS" on its row
        front.onOptionsItemSelected(optionsMenuItem(front, "Nastavitve programa"));
        // Settings start from the intent the front screen started; tab 1 is the premises tab.
        ActivityFirm firm = Robolectric.buildActivity(ActivityFirm.class, shadowOf(front).getNextStartedActivity()).setup().get();
        ((TabLayout) firm.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Idling the main looper lets the tab switch attach FragmentFirmLocation before the
        // fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentFirmLocation premises = null;
        for (Fragment f : firm.getSupportFragmentManager().getFragments()) if (f instanceof FragmentFirmLocation) premises = (FragmentFirmLocation) f;
        View form = premises.getView();
        // The first click on buttonAdd opens an empty entry; the second saves it once name and
        // register are filled.
        form.findViewById(R.id.buttonAdd).performClick();
        ((EditText) form.findViewById(R.id.fieldName)).setText("PROD2");
        ((EditText) form.findViewById(R.id.fieldRegName)).setText("B2");
        form.findViewById(R.id.buttonAdd).performClick();
        ListView list = premises.getListView();
        // populateItems lays out the rows so getChildAt can reach them; the new row is found by
        // its shown identifier PROD2-B2.
        shadowOf(list).populateItems();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.ident)).getText().toString().equals("PROD2-B2")) row = list.getChildAt(i);
        }
        int toasts = ShadowToast.shownToastCount();
        // The row's button sends the registration; because the toast count was taken just before,
        // the wait ends on this result.
        row.findViewById(R.id.button).performClick();
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 30000);
        assertEquals("Prostor potrjen na TESTNEM FURS.", ShadowToast.getTextOfLatestToast());
        assertTrue(servers.furs.premises.get("10217177").contains("PROD2"));
        RecordLocation loc = new DataSourceLocation(firm) {
            @Override
            public RecordLocation withOpenDbRecord() {
                return getAllRecordsBy2("name = ?", new String[]{"PROD2"}).get(0);
            }
        }.goGetRecord();
        // A registration at the test server sets only the test flag; the production flag stays
        // false.
        assertTrue(loc.isRegistered_test());
        assertFalse(loc.isRegistered());
        firm.finish();

        // front screen: the new premises can be chosen and the POS opens
        frontCtl.pause().resume();
        // The pause and resume let the front screen reread the premises, so PROD2-B2 appears in
        // the picker; its index is searched by label.
        front.findViewById(R.id.buttonLocation).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = picker.getListView();
        int at = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) if (choices.getAdapter().getItem(i).equals("PROD2-B2")) at = i;
        shadowOf(picker).clickOnItem(at);
        assertEquals(loc.get_id(), AppTestSupport.app().state.getId_location());
        View enterPos = front.findViewById(R.id.buttonEnterPOS);
        // Being registered for test, the chosen premises enables the POS button at once.
        assertTrue(enterPos.isEnabled());
        enterPos.performClick();
        assertEquals(ActivityPOS1.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------ bills (POS in single-screen mode)

    /** Front screen > POS, in the single-screen mode that Settings > Program offers. */
    private static ActivityController<ActivityPOS1> openPos(ActivityFront front) {
        // The single-screen preference is written before the click, so the POS started next reads
        // it.
        AppTestSupport.app().getSharedPreferences("AppPref", 0).edit().putBoolean("use_pos1_single_screen", true).commit();
        front.findViewById(R.id.buttonEnterPOS).performClick();
        // The POS is built from the intent the front screen started, as the framework would start
        // it.
        return Robolectric.buildActivity(ActivityPOS1.class, shadowOf(front).getNextStartedActivity()).setup();
    }

    /** Taps the item on the POS list and picks cash; returns the bill's id. */
    private static long sellForCash(ActivityPOS1 pos, String item) {
        // Each row of list1 is a Cursor; every row whose name column equals item is clicked
        // through its adapter view, so a name listed twice is clicked twice.
        ListView items = pos.findViewById(R.id.list1);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) items.getItemAtPosition(i);
            if (item.equals(row.getString(row.getColumnIndexOrThrow("name")))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
            }
        }
        // Payment buttons are ToggleButtons matched by their label; the bill id is then read from
        // app state, where the POS keeps the open bill.
        LinearLayout methods = pos.findViewById(R.id.lyPaymentButtons);
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (((ToggleButton) methods.getChildAt(i)).getText().toString().equals("Gotovina")) methods.getChildAt(i).performClick();
        }
        return AppTestSupport.app().state.getId_bill();
    }

    /** "Yes" on the question shown last. */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bill info rows are keyed by the bill's own id, read inside an open data source.
     */
    private static RecordBillInfo billInfo(long billId) {
        return new DataSourceBillInfo(AppTestSupport.app()) {
            @Override
            public RecordBillInfo withOpenDbRecord() {
                return getRecord(billId);
            }
        }.goGetRecord();
    }

    private static RecordBill bill(long billId) {
        return new DataSourceBill(AppTestSupport.app()) {
            @Override
            public RecordBill withOpenDbRecord() {
                return getRecord(billId);
            }
        }.goGetRecord();
    }

    /** The ZOI recomputed with the test certificate: MD5 of the RSA-SHA256 signature of tax id, date, number, premises, device and amount. */
    private static String zoiOf(RecordBill bill, RecordBillInfo info) throws Exception {
        // The keystore password comes from the app via getCertPassword(true); the first alias is
        // taken as the signing key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AppTestSupport.app().getAssets().open("testcert.p12")) {
            keys.load(in, AppTestSupport.app().getCertPassword(true).toCharArray());
        }
        String alias = keys.aliases().nextElement();
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign((java.security.PrivateKey) keys.getKey(alias, AppTestSupport.app().getCertPassword(true).toCharArray()));
        // The signed text is tax id, creation date, document number, premises, register and amount
        // joined with no separators, as UTF-8.
        rsa.update((info.getTax_id() + bill.getDate_created() + bill.getDoc_num() + info.getLocation_id() + info.getRegister_id() + info.getBill_amount()).getBytes("UTF-8"));
        // MD5 of the signature, read as an unsigned BigInteger and printed as 32 lowercase hex
        // digits with leading zeros kept.
        return String.format("%032x", new BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(rsa.sign())));
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source; PURE_BARCODE tells the reader the
     * image holds only the code, with nothing around it.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void cashBillIsNumberedSignedAndGetsItsEorFromFurs() throws Exception {
        StubServers servers = AppTestSupport.standIns();
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        ActivityPOS1 pos = openPos(front).get();
        long billId = sellForCash(pos, "paintball");
        // Finalising asks one question; the server reply arrives later, so the test waits for the
        // toast naming bill 1 and the test server.
        pos.findViewById(R.id.btFinalize).performClick();
        confirm();
        AppTestSupport.idleUntil(() -> ShadowToast.showedToast("Račun 1 zaključen in poslan na TESTNI FURS."), 30000);

        assertEquals(1, bill(billId).getDoc_num());
        RecordBillInfo info = billInfo(billId); // stored under the bill's id
        assertEquals("TEST1", info.getLocation_id());
        assertEquals("B1", info.getRegister_id());
        assertTrue(info.getZoi_code(), info.getZoi_code().matches("[0-9a-f]{32}"));
        // The bar code starts with the ZOI in decimal, padded to 39 digits, followed by 10217177.
        assertTrue(info.getBar_code().startsWith(String.format("%039d", new BigInteger(info.getZoi_code(), 16)) + "10217177"));
        assertEquals(12.0, info.getBill_amount(), 0.001);
        // Recomputing the ZOI over the amount stored on the bill info must give the stored value;
        // any other amount would change the signature.
        assertEquals(zoiOf(bill(billId), info), info.getZoi_code()); // over the bill's own amount
        JSONObject sent = servers.furs.invoices.get(servers.furs.invoices.size() - 1);
        assertEquals(sent.getString("EOR"), info.getEor_code());
        assertEquals(info.getZoi_code(), sent.getString("ProtectedID"));
        assertEquals("1", sent.getJSONObject("InvoiceIdentifier").getString("InvoiceNumber"));
        assertEquals(12.0, sent.getDouble("InvoiceAmount"), 0.001);
        // SubsequentSubmit false marks a submission made at finalising, not a later one.
        assertFalse(sent.getBoolean("SubsequentSubmit"));

        // shown without a printer: the receipt with EOR and ZOI, and the QR of the bar code
        Dialog shown = ShadowDialog.getLatestDialog();
        // Without a printer, the finalized bill appears in a dialog: its text holds the EOR and
        // ZOI, and its image is a QR code of the bar code.
        String receipt = ((TextView) shown.findViewById(R.id.text)).getText().toString();
        assertTrue(receipt, receipt.contains(info.getEor_code()) && receipt.contains(info.getZoi_code()));
        Bitmap qr = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(info.getBar_code(), decodeQr(qr));
        // After finalising, state's bill id returns to 0, leaving no open bill.
        assertEquals(0, AppTestSupport.app().state.getId_bill());
    }

    @Test
    public void billFinalizedWithoutEorIsFiscalisedLaterFromAdministration() throws Exception {
        StubServers servers = AppTestSupport.standIns();
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        ActivityPOS1 pos = openPos(front).get();
        long billId = sellForCash(pos, "toast");
        int sentBefore = servers.furs.invoices.size();
        pos.findViewById(R.id.btFinalize).performLongClick();
        confirm(); // without EOR?
        confirm(); // no printer: finalize?
        assertEquals(1, bill(billId).getDoc_num());
        assertEquals("", billInfo(billId).getEor_code());
        assertEquals(sentBefore, servers.furs.invoices.size());

        // Administration > Bills: long press on the bill, "Naknadno potrdi na FURS".
        pos.finish();
        // Opens administration from the front screen, then its bills tab, through
        // AdminTestSupport.
        ActivityPOS2Bills bills = com.alnedor.cebelcamobi.admin.AdminTestSupport.tab(com.alnedor.cebelcamobi.admin.AdminTestSupport.openAdmin(front), "Računi");
        ListView list = bills.getListView();
        shadowOf(list).populateItems();
        // The long-click listener is called directly on the first row, the bill just made.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int at = -1;
        for (int i = 0; i < actions.getListView().getAdapter().getCount(); i++) if (actions.getListView().getAdapter().getItem(i).equals("Naknadno potrdi na FURS")) at = i;
        shadowOf(actions).clickOnItem(at);
        AppTestSupport.idleUntil(() -> ShadowToast.showedToast("Račun 1 naknadno poslan na TESTNI FURS."), 30000);

        assertEquals(sentBefore + 1, servers.furs.invoices.size());
        JSONObject sent = servers.furs.invoices.get(sentBefore);
        // SubsequentSubmit true marks the later submission, and the EOR it got is now stored on
        // the bill.
        assertTrue(sent.getBoolean("SubsequentSubmit"));
        assertEquals(sent.getString("EOR"), billInfo(billId).getEor_code());
    }

    @Test
    public void billTheServerRefusesStaysWithoutEorAndTheRegisterSaysSo() {
        StubServers servers = AppTestSupport.standIns();
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        ActivityController<ActivityPOS1> posCtl = openPos(front);
        long billId = sellForCash(posCtl.get(), "paintball");
        // the test FURS does not know the premises (as if it was never registered there)
        servers.furs.premises.get("10217177").remove("TEST1");
        try {
            posCtl.get().findViewById(R.id.btFinalize).performClick();
            confirm();
            AppTestSupport.idleUntil(() -> ShadowToast.showedToast("Račun 1 zaključen brez EOR."), 30000);
        } finally {
            servers.furs.premises.get("10217177").add("TEST1");
        }
        // The server's refusal shows its own toast before the bill is finalised without EOR.
        assertTrue(ShadowToast.showedToast("Napaka! Poslovni prostor TEST1 ni prijavljen."));
        assertEquals(1, bill(billId).getDoc_num());
        assertEquals("", billInfo(billId).getEor_code());
        // The POS shows a notice counting the bills still without EOR.
        TextView notice = posCtl.get().findViewById(R.id.tvUnfiscalizedNotification);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("1 račun ni potrjen na FURS (brez EOR)!", notice.getText().toString());
    }

    /** A ZOI whose value is small still gives its 39 decimal digits, so the bar code keeps its 60. */
    @Test
    public void zoiDecimalFormKeepsItsWidth() {
        // Hex abc is 2748; toDecimalForm pads it with 35 zeros to 39 digits.
        String decimal = com.alnedor.cebelcamobi.utils.ZOI.toDecimalForm("00000000000000000000000000000abc");
        assertEquals("000000000000000000000000000000000002748", decimal);
    }
}
