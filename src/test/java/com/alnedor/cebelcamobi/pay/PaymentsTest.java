/*
 * Drives each payment method on the POS screen under Robolectric, from tapping the method to
 * booking the amount on the current bill. start() prepares the stub servers, stores Long.MAX_VALUE
 * under "clock_next_request", seeds registered premises and builds the front screen. Each test
 * then adds a payment method, opens the POS screen with one item on the bill through
 * openPaymentsWithOneItem(), and taps the method. The test plays the payment app: it registers a
 * matching package or intent filter, takes the intent the POS screen started for a result with
 * startedByPos(), and hands back an answer with payAppAnswers(), which pauses and resumes the POS
 * screen around it. paid() then sums the bill's payment lines for that method to show what was
 * booked.
 */
package com.alnedor.cebelcamobi.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnedor.cebelcamobi.ActivitySumUpPayment;
import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFirm;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityPOS1Payment;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentRequest;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentResponse;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.records.RecordPaymentRequest;
import com.alnedor.cebelcamobi.records.RecordPaymentResponse;
import com.google.android.material.tabs.TabLayout;
import com.mypos.smartsdk.MyPOSAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import stubs.StubServers;

/**
 * Payments on the POS screen's Payments tab through the payment apps and services (SumUp, NLB and
 * OTP Smart POS, Beepay, mBills, myPOS). The run plays each payment app's part: its package is
 * installed through the package manager, and the answer it would send is handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Built by start() before every test; it is the screen from which settings and the POS screen
     * are opened.
     */
    private ActivityFront front;
    /**
     * Kept so payAppAnswers() can pause and resume the POS screen around a result.
     */
    private ActivityController<ActivityPOS1> posController;
    private ActivityPOS1 pos;
    /**
     * Set only when the POS screen has a tab host. In single-screen mode it stays null, so
     * tapMethod() and rowOf() cannot be used there.
     */
    private ActivityPOS1Payment payments;

    @Before
    public void start() {
        AppTestSupport.standIns();
        // Stores Long.MAX_VALUE under "clock_next_request" before the front screen is built, so
        // the screen finds the value on its first read.
        AppTestSupport.app().getSharedPreferences("AppPref", 0).edit().putLong("clock_next_request", Long.MAX_VALUE).commit();
        AppTestSupport.seedPremisesRegisteredForTest();
        front = Robolectric.buildActivity(ActivityFront.class).setup().get();
    }

    @After
    public void leaveMyPOSDevice() {
        // One test sets this static flag to true; resetting it keeps later tests from running as
        // if on that device.
        MyPOSAPI.myPOSDevice = false;
    }

    @Test
    public void sumUpAppPaysTheRestAndItsAnswerIsBooked() throws Exception {
        ActivityFirm settings = programTab();
        // The merchant code is set through the Program tab's setup dialog, as a user would, rather
        // than written to settings directly.
        settings.findViewById(R.id.buttonSetupSumUp).performClick();
        AlertDialog midDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) midDialog.findViewById(R.id.editText1)).setText("MCODE123");
        press(midDialog, AlertDialog.BUTTON_POSITIVE);
        // Registering an activity for the sumupmerchant scheme lets the link the SumUp screen
        // starts resolve to an app.
        installApp("com.sumup.merchant", "sumupmerchant");

        openPaymentsWithOneItem();
        tapMethod("SumUp");
        // This is the printer question that follows the tap.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE); // go on without a printer
        Uri toSumUpApp = sumUpAppPays(startedByPos());

        assertEquals("sumupmerchant", toSumUpApp.getScheme());
        // The bill holds one item at 4,50 €, so the link carries "4.50" with two decimals and the
        // currency EUR.
        assertEquals("4.50", toSumUpApp.getQueryParameter("total"));
        assertEquals("EUR", toSumUpApp.getQueryParameter("currency"));
        assertEquals(4.5, paid("SumUp"), 0); // the amount asked for, in whole cents
        // With the whole rest paid, no change is due, and the screen shows a slash for it.
        assertEquals("Vračilo: /", ((TextView) payments.findViewById(R.id.txtToPay)).getText().toString());

        // The SumUp app may answer through a new SumUp screen: its receipt has the amount asked for.
        ActivitySumUpPayment answer = Robolectric.buildActivity(ActivitySumUpPayment.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(toSumUpApp.getQueryParameter("callback") + "?smp-status=success&smp-tx-code=TXABC2"))).setup().get();
        answer.findViewById(R.id.btPrintContinue).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE); // on the screen only
        String receipt = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        assertTrue(receipt, receipt.contains("4,50"));
    }

    @Test
    public void sumUpInSingleScreenModeBooksTheAmountAskedFor() {
        // In single-screen mode the POS layout has no tab host, so openPaymentsWithOneItem()
        // returns before setting payments. The method is clicked in lyPaymentButtons instead.
        AppTestSupport.app().getSharedPreferences("AppPref", 0).edit().putBoolean("use_pos1_single_screen", true).commit();
        // The merchant id and the method are written straight to settings and the database,
        // skipping the Program tab.
        AppTestSupport.app().setSumupMerchantId("MCODE123");
        addPaymentMethod("SumUp");
        installApp("com.sumup.merchant", "sumupmerchant");
        openPaymentsWithOneItem();

        LinearLayout methods = pos.findViewById(R.id.lyPaymentButtons);
        // Every child of lyPaymentButtons is cast to TextView, so the row must hold only text
        // buttons. Each one labelled "SumUp" is clicked.
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (((TextView) methods.getChildAt(i)).getText().toString().equals("SumUp")) methods.getChildAt(i).performClick();
        }
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        sumUpAppPays(startedByPos());
        assertEquals(4.5, paid("SumUp"), 0.001);
    }

    @Test
    public void sumUpTypedAmountTapToPayAndMissingApp() {
        AppTestSupport.app().setSumupMerchantId("MCODE123");
        addPaymentMethod("SumUp");
        openPaymentsWithOneItem();

        // Without the SumUp app the screen says so.
        ActivitySumUpPayment sumUpScreen = startSumUpScreen();
        // No activity answers the sumupmerchant scheme in this test, so the screen shows the
        // install message and starts nothing.
        assertEquals(sumUpScreen.getString(R.string.sumup_install_message), ((TextView) sumUpScreen.findViewById(R.id.tvInfo)).getText().toString());
        assertNull(shadowOf(sumUpScreen).getNextStartedActivity());

        // Tap to Pay set on a phone with NFC, but not available: the user confirms the payment by hand.
        AppTestSupport.app().setSumupUseTapToPay(true);
        // Only the NFC feature flag is set. The test expects the screen to fall back to manual
        // confirmation rather than open Tap to Pay.
        shadowOf(AppTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        sumUpScreen = startSumUpScreen();
        assertTrue(((TextView) sumUpScreen.findViewById(R.id.tvInfo)).getText().toString().startsWith("Tap to Pay ni na voljo"));
        sumUpScreen.findViewById(R.id.btReturnBack).performClick(); // "Plačilo je uspelo"
        // The SumUp screen's own result code and intent are handed to the POS screen, paired with
        // the request that startSumUpScreen() saved.
        payAppAnswers(sumUpRequest, shadowOf(sumUpScreen).getResultCode(), shadowOf(sumUpScreen).getResultIntent());
        assertEquals(4.5, paid("SumUp"), 0.001);

        // A typed partial amount goes to SumUp too, and nothing is booked before its answer.
        ListView list = payments.getListView();
        // Long-pressing the method's row opens the amount dialog. The listener is called directly
        // with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf("SumUp"), 0);
        AlertDialog amountDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) amountDialog.findViewById(R.id.editTextDialogUserInput)).setText("2");
        press(amountDialog, AlertDialog.BUTTON_POSITIVE);
        // This is the printer question again, declined as before.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent typed = startedByPos();
        assertEquals(ActivitySumUpPayment.class.getName(), typed.getComponent().getClassName());
        // The typed 2 travels as the "amount" extra. The booked total stays at the earlier 4.5
        // because no answer has come back yet.
        assertEquals(2.0, typed.getDoubleExtra("amount", 0), 0.001);
        assertEquals(4.5, paid("SumUp"), 0.001);
    }

    @Test
    public void nlbSmartPosBooksAnApprovedPaymentAndNotADeclinedOne() throws Exception {
        ActivityFirm settings = programTab();
        settings.findViewById(R.id.buttonSetupNlbSPOS).performClick();
        AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.editText1)).setText("4321");
        press(pinDialog, AlertDialog.BUTTON_POSITIVE);
        // The PIN typed into the setup dialog must come back in the payment request; the other
        // Smart POS test sets its PIN directly and then shares smartPosRuns().
        smartPosRuns("NLB Smart POS", "com.payten.nlb.slovenia", "4321", "nlbsmartpos");
    }

    @Test
    public void otpSmartPosBooksAnApprovedPaymentAndNotADeclinedOne() throws Exception {
        AppTestSupport.app().setOtpSPOSPin("8765");
        smartPosRuns("OTP Smart POS", "com.payten.otp.slovenia", "8765", "otpsmartpos");
    }

    /** The Smart POS app is started with the request, declines once, then approves. */
    private void smartPosRuns(String method, String pkg, String pin, String provider) throws Exception {
        addPaymentMethod(method);
        openPaymentsWithOneItem();
        tapMethod(method);
        // Before the package is installed, tapping the method only shows a not-installed toast
        // built from the method name.
        assertEquals(method + " ni nameščen, namestite ga.", ShadowToast.getTextOfLatestToast());

        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        // A bare PackageInfo is installed, with no activity or intent filter registered.
        shadowOf(AppTestSupport.app().getPackageManager()).installPackage(app);
        // Two rounds run on the same bill: "05" declines and must book nothing, then "00" approves
        // and books 4.5. The order matters because paid() sums all the bill's lines for the
        // method.
        for (String code : new String[]{"05", "00"}) {
            tapMethod(method);
            Intent toApp = startedByPos();
            // The app is started by explicit component: its package plus
            // ".activities.SplashActivity".
            assertEquals(pkg + ".activities.SplashActivity", toApp.getComponent().getClassName());
            JSONObject request = new JSONObject(toApp.getStringExtra("REQUEST_JSON_STRING")).getJSONObject("request");
            assertEquals(pin, request.getString("pin"));
            // The request amount is a string in cents, so 4,50 € becomes "450".
            assertEquals("450", request.getString("amount"));
            // Each tap stores a payment request, and the newest one must carry the provider code.
            ArrayList<RecordPaymentRequest> requests = all(new DataSourcePaymentRequest(AppTestSupport.app()));
            assertEquals(provider, requests.get(requests.size() - 1).getProvider());

            String message = code.equals("00") ? "000 Approved" : "005 Declined";
            // The answer nests the status under "response", and the receipt data goes in as a JSON
            // string, not as a nested object.
            JSONObject status = new JSONObject().put("code", code).put("message", message)
                    .put("receiptData", new JSONObject().put("amount", "4.50").toString());
            Intent answer = new Intent().putExtra("RESPONSE_JSON_STRING", new JSONObject().put("response", new JSONObject().put("status", status)).toString());
            payAppAnswers(toApp, Activity.RESULT_OK, answer);

            ArrayList<RecordPaymentResponse> responses = all(new DataSourcePaymentResponse(AppTestSupport.app()));
            RecordPaymentResponse last = responses.get(responses.size() - 1);
            assertEquals(provider, last.getProvider());
            // The stored response status is 1 for the approved answer and 0 for the declined one.
            assertEquals(code.equals("00") ? 1 : 0, last.getStatus());
            assertEquals(code.equals("00") ? 4.5 : 0, paid(method), 0.001);
        }
    }

    @Test
    public void beepayOffersTheInstallOrGetsTheDeepLinkAndItsAnswerIsBooked() {
        addPaymentMethod("Beepay");
        openPaymentsWithOneItem();
        // With activity checking on, starting an intent that no app resolves throws. The first tap
        // therefore has to end in the install offer.
        shadowOf(AppTestSupport.app()).checkActivities(true);

        tapMethod("Beepay");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pos.getString(R.string.beepay_install_title), shadowOf(offer).getTitle().toString());
        // Declining the install offer starts nothing, so the later startedByPos() sees only the
        // deep-link intent.
        press(offer, AlertDialog.BUTTON_NEGATIVE);

        installApp("com.refaktorlabs.cebelcapayments", "beepay");
        tapMethod("Beepay");
        Intent toBeepay = startedByPos();
        assertEquals("com.refaktorlabs.cebelcapayments", toBeepay.getPackage());
        Uri link = toBeepay.getData();
        assertEquals("beepay://pay", link.getScheme() + "://" + link.getHost());
        assertEquals("4.50", link.getQueryParameter("amount"));
        // The reference must end in "-BILL-" followed by the current bill id.
        assertTrue(link.getQueryParameter("reference").endsWith("-BILL-" + AppTestSupport.app().state.getId_bill()));
        // The intent must not carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, toBeepay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // its answer comes back to the register

        // cancelled, then refused with a message: nothing is booked
        payAppAnswers(toBeepay, Activity.RESULT_CANCELED, null);
        assertEquals(pos.getString(R.string.beepay_payment_cancelled), ShadowToast.getTextOfLatestToast());
        tapMethod("Beepay");
        payAppAnswers(startedByPos(), Activity.RESULT_OK, new Intent().putExtra("status", "error").putExtra("message", "Kartica zavrnjena"));
        assertEquals("Kartica zavrnjena", ShadowToast.getTextOfLatestToast());
        assertEquals(0, paid("Beepay"), 0);
        tapMethod("Beepay");
        // A success answer with amount 4.5 books exactly that amount.
        payAppAnswers(startedByPos(), Activity.RESULT_OK, new Intent().putExtra("status", "success").putExtra("amount", 4.5));
        assertEquals(4.5, paid("Beepay"), 0.001);
    }

    @Test
    public void mBillsShowsTheQrOfTheSaleOrSaysTheSaleFailed() {
        StubServers servers = AppTestSupport.standIns();
        addPaymentMethod("mBills");
        openPaymentsWithOneItem();

        tapMethod("mBills");
        // The sale request runs in the background, so the test idles until the QR dialog shows.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog qr = ShadowDialog.getLatestDialog();
        // One sale reached the stub server with 4.5. The QR image written to temp_qrcode.png must
        // exceed 500 bytes, which rules out an empty or near-empty file.
        assertEquals(1, servers.mbills.sales.size());
        assertEquals(4.5, servers.mbills.sales.values().iterator().next().optDouble("amount"), 0.001);
        assertTrue(new File(pos.getFilesDir(), "temp_qrcode.png").length() > 500);
        assertNotNull(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image)).getDrawable()).getBitmap());
        qr.dismiss();

        // Removing the active network makes the second sale attempt fail with the no-connection
        // toast.
        shadowOf((ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapMethod("mBills");
        AppTestSupport.idleUntil(() -> "Napaka! Ni internet povezave".equals(ShadowToast.getTextOfLatestToast()), 10000);
        long settled = System.currentTimeMillis() + 1000; // no QR call may follow the failed sale
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
        // The latest dialog is still the first QR dialog, so no new dialog was opened during the
        // extra wait.
        assertSame(qr, ShadowDialog.getLatestDialog());
        // The sale count stays at 1, so the failed attempt never reached the server.
        assertEquals(1, servers.mbills.sales.size());
    }

    @Test
    public void myPOSRunsOnAMyPOSDeviceAndOnlyToastsElsewhere() {
        addPaymentMethod("myPOS");
        openPaymentsWithOneItem();
        tapMethod("myPOS");
        assertEquals("myPOS je na voljo le na myPOS napravah.", ShadowToast.getTextOfLatestToast());
        // Peeking leaves the queue as it is, and null shows that nothing was started for a result.
        assertNull(shadowOf(pos).peekNextStartedActivityForResult());

        // With the static flag set, the same tap starts the payment intent; leaveMyPOSDevice()
        // resets the flag afterwards.
        MyPOSAPI.myPOSDevice = true;
        tapMethod("myPOS");
        Intent toMyPOS = startedByPos();
        assertEquals(4.5, toMyPOS.getDoubleExtra("amount", 0), 0.001);
        payAppAnswers(toMyPOS, Activity.RESULT_OK, new Intent().putExtra("status", 0).putExtra("transaction_approved", true).putExtra("amount", 4.5));
        assertEquals("Plačilo potrjeno.", ShadowToast.getTextOfLatestToast());
        assertEquals(4.5, paid("myPOS"), 0.001);

        // an approved answer that tells no amount credits the amount asked for
        openPaymentsWithOneItem();
        tapMethod("myPOS");
        payAppAnswers(startedByPos(), Activity.RESULT_OK, new Intent().putExtra("status", 0).putExtra("transaction_approved", true));
        assertEquals(9.0, paid("myPOS"), 0.001);
    }

    // ---- the user's steps

    /** Front screen > menu "Nastavitve programa" > the Program tab. */
    private ActivityFirm programTab() {
        // Menu item 4 of the front screen opens program settings. ActivityFirm is built from the
        // recorded intent, and the queue is cleared so later checks on the front screen see
        // nothing stale.
        shadowOf(front).clickMenuItem(4);
        ActivityFirm settings = Robolectric.buildActivity(ActivityFirm.class, shadowOf(front).getNextStartedActivity()).setup().get();
        shadowOf(front).clearNextStartedActivities();
        ((TabLayout) settings.findViewById(R.id.tabLayout)).getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** A payment method added as Administration > Payment methods stores it. */
    private static void addPaymentMethod(String name) {
        // Writes the method straight into the payment-method table with id 0, opening and closing
        // the data source around the insert.
        DataSourcePaymentMethod methods = new DataSourcePaymentMethod(AppTestSupport.app());
        methods.open();
        methods.addRecord(new RecordPaymentMethod(0, name));
        methods.close();
    }

    /** Front screen > POS, one vegi-burger (4,50 €) tapped onto the bill, then the Payments tab (if tabbed). */
    private void openPaymentsWithOneItem() {
        front.findViewById(R.id.buttonEnterPOS).performClick();
        // The POS screen is built from the intent the front screen recorded. Its queue is cleared
        // so startedByPos() only sees intents from payment taps.
        posController = Robolectric.buildActivity(ActivityPOS1.class, shadowOf(front).getNextStartedActivity()).setup();
        pos = posController.get();
        shadowOf(pos).clearNextStartedActivities();
        TabHost tabs = pos.findViewById(R.id.tabhost1);
        // With tabs, the item list lives in the current tab's activity; without tabs, it is on the
        // POS screen itself.
        ListView items = (tabs == null ? pos : AppTestSupport.currentTab(tabs)).findViewById(R.id.list1);
        for (int i = 0; i < items.getCount(); i++) {
            // Column 1 of the item cursor holds the name. Every row named vegi-burger is clicked,
            // and each click adds the item to the bill.
            if ("vegi-burger".equals(((Cursor) items.getItemAtPosition(i)).getString(1))) shadowOf(items).performItemClick(i);
        }
        if (tabs == null) return;
        // Tab index 2 is the Payments tab, and its embedded activity is cast to
        // ActivityPOS1Payment.
        tabs.setCurrentTab(2);
        payments = (ActivityPOS1Payment) AppTestSupport.currentTab(tabs);
    }

    /** A dialog button pressed (its answer runs through the main looper). */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's handler and anything it posts before the test looks at the
        // outcome.
        ShadowLooper.idleMainLooper();
    }

    /** The screen that the POS screen started for its result last (the queue is emptied). */
    private Intent startedByPos() {
        // Throws NullPointerException when the POS screen started nothing for a result. Clearing
        // the queue afterwards means the next call sees only intents started after this one.
        Intent intent = shadowOf(pos).getNextStartedActivityForResult().intent;
        shadowOf(pos).clearNextStartedActivities();
        return intent;
    }

    private void tapMethod(String name) {
        // Clicks the row found from the method name, then idles so any dialog, toast or intent the
        // tap posts is in place.
        shadowOf(payments.getListView()).performItemClick(rowOf(name));
        ShadowLooper.idleMainLooper();
    }

    private int rowOf(String name) {
        ListView list = payments.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Column 4 of the payment-list cursor holds the method name. The first match wins, and
            // a missing method fails the test.
            if (name.equals(((Cursor) list.getItemAtPosition(i)).getString(4))) return i;
        }
        throw new AssertionError("no payment method " + name);
    }

    /** The POS screen is left for the payment app, then gets its answer and comes back. */
    private void payAppAnswers(Intent request, int resultCode, Intent answer) {
        // Pause, deliver the result, resume: the same order the platform uses when a started
        // activity returns. Idling afterwards runs whatever the answer posts.
        posController.pause();
        shadowOf(pos).receiveResult(request, resultCode, answer);
        posController.resume();
        ShadowLooper.idleMainLooper();
    }

    /** A payment app installed with an activity that opens its links. */
    private static void installApp(String pkg, String scheme) {
        // Registers a PayActivity under the package with a VIEW and DEFAULT filter for the scheme,
        // so an intent with that scheme resolves to it.
        ComponentName activity = new ComponentName(pkg, pkg + ".PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(AppTestSupport.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(AppTestSupport.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * The SumUp screen opens the SumUp app, which answers "success" through its callback address;
     * the user goes on. Gives the address the SumUp app was opened with.
     */
    private Uri sumUpAppPays(Intent toSumUpScreen) {
        ActivityController<ActivitySumUpPayment> sumUpController = Robolectric.buildActivity(ActivitySumUpPayment.class, toSumUpScreen).setup();
        ActivitySumUpPayment sumUpScreen = sumUpController.get();
        // The SumUp screen starts the app link when it is created. The link's "callback" parameter
        // is the address the answer is sent back to.
        Uri toSumUpApp = shadowOf(sumUpScreen).getNextStartedActivity().getData();
        // The answer arrives as a new intent on the same SumUp screen, the way the app returns
        // through its callback.
        sumUpController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(toSumUpApp.getQueryParameter("callback")
                + "?smp-status=success&smp-message=Transaction%20successful&smp-receipt-sent=false&smp-tx-code=TXABC1")));
        sumUpScreen.findViewById(R.id.btReturnBack).performClick();
        // The SumUp screen's result goes back to the POS screen, paired with the intent that
        // opened the SumUp screen.
        payAppAnswers(toSumUpScreen, shadowOf(sumUpScreen).getResultCode(), shadowOf(sumUpScreen).getResultIntent());
        return toSumUpApp;
    }

    /**
     * Holds the request of the last startSumUpScreen() call, so a later payAppAnswers() can answer
     * it.
     */
    private Intent sumUpRequest;

    /** SumUp tapped on the Payments tab, on without a printer: the SumUp screen opens. */
    private ActivitySumUpPayment startSumUpScreen() {
        tapMethod("SumUp");
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        sumUpRequest = startedByPos();
        return Robolectric.buildActivity(ActivitySumUpPayment.class, sumUpRequest).setup().get();
    }

    /** The amount booked on the current bill with that payment method (0 when none). */
    private static double paid(String method) {
        // Adds up every payment line on the current bill whose name equals the method, so several
        // payments with one method accumulate.
        DataSourceBillP lines = new DataSourceBillP(AppTestSupport.app());
        lines.open();
        double amount = 0;
        for (RecordBillP line : lines.getRecordsOf(AppTestSupport.app().state.getId_bill())) {
            if (line.getName().equals(method)) amount += line.getAmount();
        }
        lines.close();
        return amount;
    }

    /**
     * Opens the data source, reads all records and closes it again, returning the list read.
     */
    private static <T extends com.alnedor.cebelcamobi.records.InterfaceRecordMy> ArrayList<T> all(com.alnedor.cebelcamobi.RexDataSource<T> source) {
        source.open();
        ArrayList<T> records = source.getAllRecords();
        source.close();
        return records;
    }
}
