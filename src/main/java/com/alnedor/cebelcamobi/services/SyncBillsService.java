/*
 * Runs as a foreground service that, every 15 minutes, uploads locally stored bills to the
 * backoffice API. Each tick on the handler checks that the backoffice is active and an API token
 * exists, then starts a worker thread. That thread reads the bills after the last synced one,
 * converts each bill with its items and payments to JSON and posts them one at a time. It records
 * progress after each success and stops at the first failed post, so the next tick resumes from
 * the same bill.
 */
package com.alnedor.cebelcamobi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBillsService extends Service {

    private static final String CHANNEL_ID = "SyncBillsServiceChannel";
    private static final int NOTIFICATION_ID = 1348;
    private static final String logtag = "cebmobi:sync";

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the service,
     * and syncTask runs there; only the checks run on it, while network and database work runs on
     * a separate thread.
     */
    private final Handler handler = new Handler();
    /**
     * Guards against a second onStartCommand posting syncTask again, which would create two
     * overlapping 15-minute loops.
     */
    private boolean isRunning = false;

    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            syncBills();
            // The next run is scheduled as soon as syncBills returns, which is right after it
            // starts its thread, so the interval counts from thread start rather than from the end
            // of the upload.
            handler.postDelayed(this, 15 * 60 * 1000); // 15 minutes
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Notification notification = createNotification();
        // Promoting to foreground in onCreate means the notification is shown before any start
        // command is handled.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
            handler.post(syncTask);
        }

        // If the system recreates the service, the new instance starts with isRunning false, so
        // the loop is posted again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        handler.removeCallbacks(syncTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is only started.
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0 (API 26); on older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Bill Sync Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Bill Synchronization")
                .setContentText("Syncing bills in background")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void syncBills() {
        // Check if backoffice is active from the application
        ApplicationMy app = (ApplicationMy) getApplication();
        // Only the value 1 counts as active; any other value skips the whole run.
        if (app.getBackofficeActive() != 1) {
            Log.i(logtag, "Backoffice not active, skipping bill sync");
            return;
        }

        // Get o_token (TaskApiCall loads it from the preferences in a new process)
        String oToken = TaskApiCall.getApiToken(app);
        // A missing or empty token skips the run without starting the worker thread.
        if (oToken == null || oToken.isEmpty()) {
            Log.i(logtag, "No API token available, skipping bill sync");
            return;
        }

        // Start a new thread for the network operation
        new Thread(() -> {
            // The data source is created and opened inside the worker thread, so all database
            // access for a run stays on that thread.
            DataSourceBill billDataSource = new DataSourceBill(getApplicationContext());

            try {
                billDataSource.open();

                // Get bills that need to be synced
                Cursor cursor = billDataSource.getRecordsToSync(billDataSource.getLastBillSynced());
                // An empty cursor means nothing newer than the last synced bill, and the loop body
                // never runs.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Get bill data
                        long billId = cursor.getLong(cursor.getColumnIndex("_id"));
                        // billToJSON returns null on a JSONException; such a bill is skipped
                        // without updating the marker, and a later successful bill advances the
                        // marker past it.
                        JSONObject billData = billToJSON(cursor, billDataSource);

                        if (billData != null) {
                            // Post bill data to API
                            SyncResult result = postBillData(TaskApiCall.rootUrl, oToken, billData.toString());

                            // On failure the marker is rewritten with its current id plus the
                            // error text, so it does not advance; the break leaves the remaining
                            // bills for the next run. On success the marker moves to this bill's
                            // id, so earlier successes in the run are kept.
                            if (!result.success) {
                                // Stop processing if we encounter an error
                                billDataSource.setLastIdSynced(billDataSource.getLastBillSynced(), "bill", "ERROR: " + result.responseText);
                                Log.e(logtag, "Failed to sync bill ID: " + billId);
                                break;
                            }

                            // Update last synced ID
                            billDataSource.setLastIdSynced(billId, "bill", result.responseText);
                            Log.i(logtag, "Synced bill ID: " + billId);
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();

            } catch (Exception e) {
                Log.e(logtag, "Error in syncBills: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closing in finally releases the database even when an exception ends the loop
                // early.
                if (billDataSource.isOpen()) {
                    billDataSource.close();
                }
            }
        }).start();
    }

    /**
     * Reads the cursor's current row and maps columns to JSON keys, renaming zoi_code to zoi and
     * eor_code to eor. It then queries the bill's items and payments by _id and adds them as
     * arrays. Returns null if any put throws a JSONException.
     */
    private JSONObject billToJSON(Cursor billCursor, DataSourceBill dataSource) {
        try {
            JSONObject billObject = new JSONObject();

            // Extract bill data
            long billId = billCursor.getLong(billCursor.getColumnIndex("_id"));
            billObject.put("local_id", billId);
            billObject.put("doc_num", billCursor.getString(billCursor.getColumnIndex("doc_num")));
            billObject.put("date_created", billCursor.getString(billCursor.getColumnIndex("date_created")));
            billObject.put("id_location", billCursor.getLong(billCursor.getColumnIndex("id_location")));
            billObject.put("doc_type", billCursor.getInt(billCursor.getColumnIndex("doc_type")));
            billObject.put("test_mode", billCursor.getInt(billCursor.getColumnIndex("test_mode")));
            billObject.put("tax_id", billCursor.getString(billCursor.getColumnIndex("tax_id")));
            billObject.put("location_id", billCursor.getString(billCursor.getColumnIndex("location_id")));
            billObject.put("register_id", billCursor.getString(billCursor.getColumnIndex("register_id")));
            billObject.put("zoi", billCursor.getString(billCursor.getColumnIndex("zoi_code")));
            billObject.put("eor", billCursor.getString(billCursor.getColumnIndex("eor_code")));
            billObject.put("operator_tax_id", billCursor.getString(billCursor.getColumnIndex("operator_tax_id")));
            billObject.put("operator_name", billCursor.getString(billCursor.getColumnIndex("operator_name")));

            // Get bill items
            JSONArray itemsArray = new JSONArray();
            Cursor itemsCursor = dataSource.getBillItems(billId);
            // With no item rows, an empty "items" array is still sent rather than leaving the key
            // out; payments below work the same way.
            if (itemsCursor.moveToFirst()) {
                while (!itemsCursor.isAfterLast()) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("name", itemsCursor.getString(itemsCursor.getColumnIndex("name")));
                    itemObject.put("qty", itemsCursor.getDouble(itemsCursor.getColumnIndex("qty")));
                    itemObject.put("price", itemsCursor.getDouble(itemsCursor.getColumnIndex("price")));
                    itemObject.put("tax", itemsCursor.getDouble(itemsCursor.getColumnIndex("tax")));
                    itemObject.put("discount", itemsCursor.getDouble(itemsCursor.getColumnIndex("discount")));
                    itemsArray.put(itemObject);
                    itemsCursor.moveToNext();
                }
            }
            itemsCursor.close();
            billObject.put("items", itemsArray);

            // Get payment methods
            JSONArray paymentsArray = new JSONArray();
            Cursor paymentsCursor = dataSource.getBillPayments(billId);
            if (paymentsCursor.moveToFirst()) {
                while (!paymentsCursor.isAfterLast()) {
                    JSONObject paymentObject = new JSONObject();
                    paymentObject.put("method", paymentsCursor.getString(paymentsCursor.getColumnIndex("payment_method_name")));
                    paymentObject.put("amount", paymentsCursor.getDouble(paymentsCursor.getColumnIndex("amount")));
                    paymentsArray.put(paymentObject);
                    paymentsCursor.moveToNext();
                }
            }
            paymentsCursor.close();
            billObject.put("payments", paymentsArray);

            return billObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Carries the outcome of one post: whether the HTTP status was 2xx, and the response body or
     * an error message that syncBills stores with the marker.
     */
    private static class SyncResult {
        boolean success;
        String responseText;

        SyncResult(boolean success, String responseText) {
            this.success = success;
            this.responseText = responseText;
        }
    }

    /**
     * Sends one bill as a form-encoded POST to the sync route on the given base URL. Success means
     * a 2xx status; for example, 201 reads the body from the input stream and returns success,
     * while 500 reads the error stream and returns failure with that text.
     */
    private SyncResult postBillData(String URL, String oToken, String billData) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(URL + "?_r=mobi-bills&_m=sync");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /*milliseconds*/);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // Add basic auth header
            if (oToken != null && !oToken.isEmpty()) {
                // Basic auth carries the token as the user name with a fixed password "x",
                // Base64-encoded with NO_WRAP so no newline ends up in the header.
                String authString = oToken + ":x";
                String basicAuth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }

            // Set headers
            conn.setRequestProperty("Accept", "text/html");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Write data
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            // The JSON is URL-encoded so that characters such as & and = inside it cannot split
            // the single form field named data.
            out.write("data=" + URLEncoder.encode(billData, "UTF-8"));
            out.flush();

            // Get response code
            int responseCode = conn.getResponseCode();
            String responseText = "";

            // Read response
            try {
                InputStream inputStream;
                // For non-2xx statuses HttpURLConnection provides the body only through
                // getErrorStream.
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }

                // getErrorStream can return null when the server sends no body, leaving
                // responseText as the empty string.
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    responseText = response.toString();
                    reader.close();
                }
            } catch (Exception e) {
                // If reading the body fails, the text falls back to the status code, for example
                // "Response code: 404", while success is still judged from the code.
                responseText = "Response code: " + responseCode;
            }

            // Check if request was successful
            boolean success = responseCode >= 200 && responseCode < 300;
            return new SyncResult(success, responseText);

        } catch (Exception e) {
            Log.e(logtag, "Error posting data: " + e.getMessage());
            // Connection and write errors, timeouts included (15 s to connect, 10 s to read),
            // count as a failed post, with the exception message as the response text.
            return new SyncResult(false, e.getMessage());
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on both success and error
                // paths.
                conn.disconnect();
            }
        }
    }
}
