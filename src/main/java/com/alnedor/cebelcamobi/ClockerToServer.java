package com.alnedor.cebelcamobi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Calls to the servers that run in the background of the screens: the clock call, which brings
 * admin code, plan and level back to ApplicationMy, and the mBills payment calls. Values are kept
 * in the "AppPref" preferences, as in ApplicationMy.
 */
public class ClockerToServer {

    /**
     * Runs the clock call when force is set or when the stored next-request date has passed. The
     * next call is then due one day later.
     */
    public static void clockToServer(ApplicationMy myApp, ActivityWithAsyncTask activity, boolean force) {
        long next = myApp.getSharedPreferences("AppPref", Context.MODE_PRIVATE).getLong("clock_next_request", 0);
        if (force || System.currentTimeMillis() >= next) {
            new TaskApiCall(myApp).execute_clockServer(activity, "");
            saveNextRequestDate(myApp, 1);
        }
    }

    /**
     * The form fields of the clock call. Example: device=<install id>, app_version=2.1 (180),
     * tax_id=12345678, test_mode=0.
     */
    public static HashMap<String, String> collectInfo(ApplicationMy myApp) {
        HashMap<String, String> map = new HashMap<>();
        map.put("device", getInstallIdentifier(myApp));
        String version = "";
        try {
            PackageInfo info = myApp.getPackageManager().getPackageInfo(myApp.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        map.put("app_version", version);
        map.put("tax_id", myApp.state.getTax_id());
        map.put("test_mode", myApp.state.isTest_mode() ? "1" : "0");
        return map;
    }

    /**
     * Stores now plus the given number of days as the date of the next clock call. A negative
     * number makes the next clockToServer call run.
     */
    public static void saveNextRequestDate(ApplicationMy myApp, int days) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, days);
        SharedPreferences.Editor editor = myApp.getSharedPreferences("AppPref", Context.MODE_PRIVATE).edit();
        editor.putLong("clock_next_request", next.getTimeInMillis());
        editor.apply();
    }

    /**
     * A random UUID made on the first call and kept in preferences, so it stays the same for this
     * installation.
     */
    public static String getInstallIdentifier(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        String id = sp.getString("install_identifier", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("install_identifier", id).commit();
        }
        return id;
    }

    /**
     * Starts an mBills sale. Its payment token reaches activity.afterTaskFinished as an
     * MBILLS_MAKE_SALE command.
     */
    public static void makeMBillsSales(ApplicationMy myApp, ActivityWithAsyncTask activity, double amount, String purpose, String orderId) {
        new TaskMBillsCall(myApp).execute_sale(activity, amount, purpose, orderId);
    }

    /**
     * Downloads the QR code of the payment token; activity.afterTaskFinished then gets an
     * MBILLS_GET_QR command.
     */
    public static void getMBillsQRCode(ApplicationMy myApp, ActivityWithAsyncTask activity, String paymentToken) {
        new TaskMBillsCall(myApp).execute_get_qr(activity, paymentToken);
    }
}
