package com.alnedor.cebelcamobi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that polls the proposal endpoint once a minute. Each tick runs on the
 * main-thread handler and passes the network call to APICaller on a separate thread. Clients bind
 * through LocalBinder and must set both a handler and a callback before any call is made.
 */
public class CheckForProposalService extends Service {

    private static final String CHANNEL_ID = "CheckNewOrderServiceChannel";
    private static final int NOTIFICATION_ID = 1347;
    private static final String logtag = "cebmobi:service";

    private String automationOrderUrl = "";
    private String automationOrderTok = "";

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler();

    private ServiceCallback callback;
    private Handler clientHandler;

    /**
     * The task schedules itself again after every run, so polling continues until onDestroy
     * removes it. The network work happens on its own thread, so a slow request does not delay the
     * next tick.
     */
    private final Runnable apiTask = new Runnable() {
        @Override
        public void run() {
            Log.i(logtag, "RUN IN SERVICE :");
            Log.i(logtag, automationOrderUrl);
            checkApi(automationOrderUrl, automationOrderTok);
            handler.postDelayed(this, 60 * 1000); // 1 minute
        }
    };

    @Override
    public void onCreate() {
        // On API 26 and later the channel must exist before the notification is built and passed
        // to startForeground.
        super.onCreate();
        Log.i(logtag, "ON CREATE");

        createNotificationChannel();
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A null intent means the system recreated the service after START_STICKY. The fields only
     * hold what this instance received earlier, and a fresh instance starts with empty strings, so
     * it stops here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logtag, "ON START COMMAND");

        // Check if the intent is null (service being restarted by system)
        if (intent == null) {
            Log.w(logtag, "Intent is null, using default or previously set values");

            // Try to use previously set values if available
            if (automationOrderUrl == null || automationOrderUrl.isEmpty() ||
                    automationOrderTok == null || automationOrderTok.isEmpty()) {
                // If no values are set, we can't proceed - stop the service
                Log.e(logtag, "No URL or token available, stopping service");
                stopSelf();
                return START_NOT_STICKY;
            }

            // Continue with existing values
        } else {
            // extract the url and tok from intent
            automationOrderUrl = intent.getStringExtra("automationOrderUrl");
            // getStringExtra returns null when the extra is missing, and the check below treats
            // that the same as an empty value.
            automationOrderTok = intent.getStringExtra("automationOrderTok");
            Log.i(logtag, "Got URL and token from intent");
        }


        // Check if we have valid URL and token before starting API checks
        if (automationOrderUrl != null && !automationOrderUrl.isEmpty() &&
                automationOrderTok != null && !automationOrderTok.isEmpty()) {
            // start the API checks

            handler.removeCallbacks(apiTask);
            handler.post(apiTask);
        } else {
            Log.e(logtag, "Missing URL or token, not starting API checks");
        }


        return START_STICKY; // Ensures service restarts if killed by system
    }

    @Override
    public void onDestroy() {
        Log.i(logtag, "ON DESTROY");
        // This cancels the next scheduled tick only. A thread already started by checkApi still
        // runs to completion.
        handler.removeCallbacks(apiTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns this service instance directly, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public CheckForProposalService getService() {
            return CheckForProposalService.this;
        }
    }

    /**
     * Callback interface to update UI from Service
     */
    public interface ServiceCallback {
        void refreshProposalWaitingNotification(int status);
    }

    /**
     * Sets the callback passed to API calls
     */
    public void setCallback(ServiceCallback callback) {
        Log.i(logtag, "SET CALLBACK");
        this.callback = callback;
    }

    /**
     * Sets the client handler passed to API calls
     */
    public void setHandler(Handler handler) {
        Log.i(logtag, "SET HANDLER");
        this.clientHandler = handler;
    }



    /**
     * Starts a thread that calls the API with the client handler
     * and callback, if both are set.
     */
    private void checkApi(String Url, String Tok) {
        Log.i(logtag, "CHECK API ::");
        Log.i(logtag, Url);

        if (clientHandler != null) {
            Log.i(logtag, "clientHandler: " + clientHandler.toString());
            if (callback != null) {
                Log.i(logtag, "callback: " + callback.toString());


                // Captured here because inside the anonymous Runnable, this refers to the
                // Runnable.
                CheckForProposalService service = this;

                // Start a thread to handle the API call
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        APICaller.CallAPI(Url, Tok, service, clientHandler, callback);
                    }
                }).start();

                Log.i(logtag, "CHECK API END");
            } else {
                Log.w(logtag, "callback is null");
            }
        } else {
            Log.w(logtag, "clientHandler is null");
        }

    }

    private void createNotificationChannel() {
        Log.i(logtag, "CREATE NOTIFICATION CHAN");
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the persistent
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "API Check Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        Log.i(logtag, "CREATE NOTIFICATION");
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Order Check Running")
                .setContentText("Checking every 2 minutes ...")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
