/*
 * Gathers bill rows that have not yet been synced into one JSON string and stores the last synced
 * bill id. collectData reads the stored marker from DataSourceBill, selects rows after it from
 * both DataSourceBill and DataSourceBillB, and packs them as "hs" and "bs" beside a "meta" object.
 * updateLastSyncedBillId writes a new marker. Separately, start() posts a runnable that reposts
 * itself on the same Handler every ten minutes.
 */
package com.alnedor.cebelcamobi.utils;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;

import org.json.JSONException;
import org.json.JSONObject;

public class  BillSyncer{

    /**
     * 10 * 60 * 1000 = 600,000 ms, so runnableCode runs once every ten minutes.
     */
    int delay = 10 * 60 * 1000; //milliseconds
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this BillSyncer.
     */
    private Handler handler = new Handler();
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            Log.d("Handlers", "Called on main thread");
            // Repeat this runnable again after the delay
            handler.postDelayed(runnableCode, delay);
        }
    };

    public void start() {
        // Start the initial runnable task by posting through the handler
        handler.post(runnableCode);
    }

    /**
     * Both cursors are selected with the same lastId, read once from DataSourceBill. The pair's
     * second element is always 0L. A JSONException is only printed, so the returned string can
     * lack the keys that were not yet put.
     */
    public static Pair<String,Long> collectData(ApplicationMy applicationMy) {
        DataSourceBill bills = new DataSourceBill(applicationMy);
        bills.open();
        long lastId = getLastSyncedBillId(bills);
        Cursor h = bills.getRecordsToSync(lastId);
        bills.close();
        DataSourceBill.cursorToJSONArray(h);

        DataSourceBillB bb = new DataSourceBillB(applicationMy);
        bb.open();
        Cursor b = bb.getRecordsToSync(lastId);
        bb.close();

        JSONObject main = new JSONObject();
        JSONObject meta = new JSONObject();
        try {
            meta.put("device", "");
            main.put("meta", meta);
            main.put("hs", DataSourceBill.cursorToJSONArray(h));
            main.put("bs", DataSourceBill.cursorToJSONArray(b));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new Pair<>(main.toString(), 0L);
    }

    private static long getLastSyncedBillId(DataSourceBill bills) {
        return bills.getLastBillSynced();
    }

    public static void updateLastSyncedBillId(long lastId, ApplicationMy applicationMy) {
        DataSourceBill bills = new DataSourceBill(applicationMy);
        bills.open();
        // The marker is stored under the "bill" key.
        bills.setLastIdSynced(lastId, "bill");
        bills.close();
    }

}
