/*
 * Decides whether the app may use external storage and asks for the read and write permissions on
 * Android 9 and below. Android 10 (API 29) and up is treated as always allowed. An activity calls
 * requestStoragePermissionsIfNeeded; a false return means a system dialog was launched under
 * STORAGE_PERMISSION_REQUEST_CODE. The activity's permission callback should then pass its
 * arguments to handlePermissionResult to learn the outcome. shouldShowRationale lets the caller
 * explain the request before asking again.
 */
package com.alnedor.cebelcamobi.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StoragePermissionHelper {
    /**
     * Request code that ties the permission request to its result; handlePermissionResult returns
     * false for results with any other code.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Check if storage permissions are granted
     */
    public static boolean hasStoragePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ is treated as granted
            return true;
        } else {
            // Android 9 and below need storage permissions
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Request storage permissions if needed
     */
    public static boolean requestStoragePermissionsIfNeeded(Activity activity) {
        // True here means nothing needs asking; on API 29 and up this branch is always taken.
        if (hasStoragePermissions(activity)) {
            return true;
        }

        // For Android 9 and below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    STORAGE_PERMISSION_REQUEST_CODE);
            // False means the answer is still pending and will arrive asynchronously through the
            // activity's permission result callback.
            return false;
        }

        return true;
    }

    /**
     * Check if we should show rationale for storage permissions
     */
    public static boolean shouldShowRationale(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // True if the user has declined either permission before without choosing not to be
            // asked again.
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return false;
    }

    /**
     * Handle permission result
     */
    public static boolean handlePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array falls through to false, the same as a denial.
            if (grantResults.length > 0) {
                // Both permissions must be granted; a single denial makes the whole request report
                // false.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
