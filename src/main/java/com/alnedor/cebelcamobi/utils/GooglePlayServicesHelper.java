/*
 * Asks GoogleApiAvailability whether Google Play Services can be used on this device, giving
 * either a yes/no answer or a readable status sentence. Both methods catch any exception, so they
 * never throw. The first treats a failure as unavailable, and the second puts the exception
 * message into its text.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Helper class for checking Google Play Services availability
 */
public class GooglePlayServicesHelper {
    
    private static final String TAG = "GooglePlayServicesHelper";
    
    /**
     * Check if Google Play Services is available on the device
     * @param context The application context
     * @return true if Google Play Services is available, false otherwise
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            // Only SUCCESS counts as available; states such as updating or needing an update also
            // give false.
            boolean isAvailable = (resultCode == ConnectionResult.SUCCESS);
            
            if (!isAvailable) {
                // The raw result code is logged so the exact ConnectionResult reason stays
                // visible.
                Log.w(TAG, "Google Play Services not available. Result code: " + resultCode);
            }
            
            return isAvailable;
        } catch (Exception e) {
            // Returning false keeps callers on the path for devices without the services instead
            // of propagating the error.
            Log.e(TAG, "Error checking Google Play Services availability", e);
            return false;
        }
    }
    
    /**
     * Get a user-friendly message about Google Play Services availability
     * @param context The application context
     * @return A human-readable status message
     */
    public static String getGooglePlayServicesStatus(Context context) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            
            // Each known ConnectionResult code maps to a fixed message; for example,
            // SERVICE_MISSING yields the not-installed text.
            switch (resultCode) {
                case ConnectionResult.SUCCESS:
                    return "Google Play Services is available";
                case ConnectionResult.SERVICE_MISSING:
                    return "Google Play Services is not installed";
                case ConnectionResult.SERVICE_UPDATING:
                    return "Google Play Services is updating";
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    return "Google Play Services needs to be updated";
                case ConnectionResult.SERVICE_DISABLED:
                    return "Google Play Services is disabled";
                case ConnectionResult.SERVICE_INVALID:
                    return "Google Play Services is invalid";
                default:
                    // Any other code is reported with its number, so unknown states still produce
                    // a message.
                    return "Google Play Services unavailable (code: " + resultCode + ")";
            }
        } catch (Exception e) {
            return "Error checking Google Play Services: " + e.getMessage();
        }
    }
}
