/*
 * Accepts each new messaging token only when Google Play Services is available, stores it in the
 * default shared preferences and then posts it to the server through TaskApiCall. The static
 * saveToken and loadToken methods use the same preference key, so other code can read back the
 * last saved token without the service running.
 */
package com.alnedor.cebelcamobi.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.alnedor.cebelcamobi.utils.GooglePlayServicesHelper;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        // Check if Google Play Services is available
        if (!GooglePlayServicesHelper.isGooglePlayServicesAvailable(getApplicationContext())) {
            // When Play Services is missing, the method returns before saving, so loadToken keeps
            // returning the previously stored token.
            Log.w(TAG, "Google Play Services not available - Firebase token refresh skipped");
            return;
        }

        try {
            String refreshedToken = token;
            Log.d(TAG, "Refreshed token: " + refreshedToken);

            // save token
            saveToken(getApplicationContext(), refreshedToken);

            // Saving comes first, so the token is kept locally even if this server call throws;
            // the catch below logs the error and does not retry.
            sendRegistrationToServer(refreshedToken);
        } catch (Exception e) {
            Log.e(TAG, "Error getting Firebase token: " + e.getMessage());
            // Handle Google Play Services errors gracefully
        }
    }

    /**
     * Sends the token to the app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        new TaskApiCall((ApplicationMy) getApplication()).execute_setFcmToken(null, token);
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString("firebase_tonek", token).apply();
    }

    public static String loadToken(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string comes back when no token has ever been saved.
        String Token = settings.getString("firebase_tonek", "");

        return Token;
    }

}
