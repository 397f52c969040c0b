/*
 * Wraps Bluetooth handling for one activity around a single BluetoothManager kept on the
 * ApplicationMy instance, so every helper created in the same process shares that manager. The
 * activity passes its connect requests, activity results and permission results to this class.
 * handleConnectRequest checks the Android 12+ runtime permissions, requests them or points the
 * user to app settings, and once they are granted opens device selection. The chosen address comes
 * back through handleActivityResult, which connects to that device and then hands every result on
 * to BlueToothWrap.
 */
package com.alnedor.cebelcamobi.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.BlueToothWrap;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS1DeviceList;
import com.alnedor.cebelcamobi.bluetooth.BluetoothManager;

public class BluetoothHelper {
    /**
     * Activity result codes matched in handleActivityResult; a RESULT_OK under
     * REQUEST_CONNECT_DEVICE must carry the device address extra.
     */
    private static final int REQUEST_CONNECT_DEVICE = 2001;
    private static final int REQUEST_ENABLE_BT = 2002;

    /**
     * REQUEST_CODE_BLUETOOTH_SETUP tags both permission requests made in handleConnectRequest, and
     * handlePermissionResult ignores any other code.
     */
    private static final int REQUEST_CODE_BLUETOOTH_SCAN = 3001;
    private static final int REQUEST_CODE_BLUETOOTH_SETUP = 3002;

    private final Activity activity;
    private final BluetoothManager.BluetoothCallback callback;

    /**
     * Same instance as the one stored on ApplicationMy; assigned in the constructor and not
     * replaced afterwards.
     */
    private BluetoothManager bluetoothManager;

    /**
     * While true, checkBluetoothEnabled returns at once without starting the service; it changes
     * only through setEnablingBT.
     */
    private boolean mEnablingBT = false;

    /**
     * The shared manager is resolved during construction, so creating a helper can show the
     * no-Bluetooth dialog on this activity.
     */
    public BluetoothHelper(Activity activity, BluetoothManager.BluetoothCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initializeBluetoothManager();
    }

    /**
     * The first helper creates the manager with its own activity and callback and stores it on the
     * application. Later helpers reuse it without passing their callback to it, and they never
     * show the no-Bluetooth dialog.
     */
    private void initializeBluetoothManager() {
        ApplicationMy application = (ApplicationMy) activity.getApplication();

        if (application.getBluetoothManager() == null) {
            bluetoothManager = new BluetoothManager(activity, callback);
            application.setBluetoothManager(bluetoothManager);

            if (!bluetoothManager.isBluetoothAvailable()) {
                showNoBtDialog();
            }
        } else {
            bluetoothManager = application.getBluetoothManager();
        }
    }

    /**
     * callOnStart runs only when both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted on Android
     * 12+, and always on older versions; if either permission is missing, nothing happens here.
     */
    public void checkBluetoothPermissions(BlueToothWrap blueToothWrap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each flag is true when that permission is denied, so "both false" means both are
            // granted.
            boolean permissionConnect = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
            boolean permissionScan = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;

            // Missing permissions are handled in handleConnectRequest
            if (!permissionConnect && !permissionScan) {
                blueToothWrap.callOnStart();
            }
        } else {
            blueToothWrap.callOnStart();
        }
    }

    /**
     * The dialog is informational only. Back and outside taps can't dismiss it, and OK does
     * nothing beyond closing it.
     */
    public void showNoBtDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog
                .setMessage(R.string.alert_dialog_no_bt)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        alertDialog.create().show();
    }

    /**
     * Order on Android 12+: granted leads to connecting; a rationale flag leads to asking again; a
     * rationale-less denial after an earlier ask leads to the settings dialog; anything else is a
     * first request. Example: on a fresh install there is no rationale and the stored flag is
     * false, so the flag is set and the request goes out.
     */
    public void handleConnectRequest() {
        // Check Bluetooth permissions first (for Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean permissionConnect = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
            boolean permissionScan = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;

            if (!permissionConnect && !permissionScan) {
                // Permissions are granted, proceed with connection
                connectOrResetBluetooth();
                return;
            }

            // Check if we should show rationale (user denied before but didn't select "don't ask again")
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.BLUETOOTH_CONNECT) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.BLUETOOTH_SCAN)) {
                // User may have denied - request again
                setHasAskedForBluetoothPermission(true);
                // The result arrives in handlePermissionResult under REQUEST_CODE_BLUETOOTH_SETUP.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_CODE_BLUETOOTH_SETUP);
                return;
            }

            // If we've asked before and it wasn't granted, assume user selected "don't ask again"
            // Show dialog directing user to settings
            if (hasAskedForBluetoothPermissionBefore()) {
                showBluetoothPermissionSettingsDialog();
                return;
            }

            // First time asking, just request
            setHasAskedForBluetoothPermission(true);
            // The flag is recorded before asking, so if the user then blocks further prompts, the
            // next tap finds no rationale but a set flag and opens the settings dialog.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_CODE_BLUETOOTH_SETUP);
            return;
        }

        // For Android < 12, proceed directly
        connectOrResetBluetooth();
    }

    /**
     * Opens this app's details page through a "package:" URI. Nothing here reacts when the user
     * comes back, so the user has to start the connection again after granting.
     */
    private void showBluetoothPermissionSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog
                .setTitle("Bluetooth dovoljenja")
                .setMessage("Za povezavo z Bluetooth tiskalnikom potrebujemo dovoljenje za \"Naprave v bližini\".\n\n" +
                        "Prosimo, odprite Nastavitve in omogočite dovoljenje:\n\n" +
                        "1. Odprite nastavitve telefona\n" +
                        "2. Poiščite \"Aplikacije\" ali \"Upravljanje aplikacij\"\n" +
                        "3. Poiščite \"Cebelca MOBI\"\n" +
                        "4. Izberite \"Dovoljenja\"\n" +
                        "5. Omogočite \"Naprave v bližini\"")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton("Odpri nastavitve", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Open app settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Stored in the private preferences file "BluetoothHelper" and false until first written. This
     * class only ever writes true, so once set the flag stays set.
     */
    private boolean hasAskedForBluetoothPermissionBefore() {
        android.content.SharedPreferences prefs = activity.getSharedPreferences("BluetoothHelper", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("asked_bluetooth_permission", false);
    }

    private void setHasAskedForBluetoothPermission(boolean value) {
        android.content.SharedPreferences prefs = activity.getSharedPreferences("BluetoothHelper", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("asked_bluetooth_permission", value).apply();
    }

    /**
     * Only states 0 and 3 act. For 3, stopping and then starting the service comes before the
     * device list; any other state leaves the connection alone and shows no list.
     */
    private void connectOrResetBluetooth() {
        if (bluetoothManager != null) {
            if (bluetoothManager.getConnectionState() == 0) {
                // Not connected, start device selection
                bluetoothManager.showDeviceListToConnect(activity);
            } else if (bluetoothManager.getConnectionState() == 3) {
                // Restart the service, then start device selection
                bluetoothManager.stopBluetoothService();
                bluetoothManager.startBluetoothService();
                bluetoothManager.showDeviceListToConnect(activity);
            }
        }
    }

    /**
     * Handles the two known request codes first, then always forwards the result to blueToothWrap,
     * including codes this class doesn't recognise.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, BlueToothWrap blueToothWrap) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && bluetoothManager != null) {
                    // Get the device Bluetooth address
                    final String address = data.getExtras().getString(ActivityPOS1DeviceList.EXTRA_DEVICE_ADDRESS);
                    if (address == null) {
                        Toast.makeText(activity, "Težava pri pridobivanju Bluetooth naslova", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address; the catch below turns that into the second toast.
                            BluetoothDevice device = bluetoothManager.getBluetoothAdapter().getRemoteDevice(address);
                            bluetoothManager.connectToDevice(device);
                        } catch (IllegalArgumentException iae) {
                            Toast.makeText(activity, "Težava pri pridobivanju Bluetooth naslova (2)", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    showNoBtDialog();
                }
                break;
        }

        // Forwarding happens after any connect attempt above, whatever requestCode or resultCode
        // is.
        blueToothWrap.callOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only grantResults[0] decides the branch. It belongs to BLUETOOTH_CONNECT, the first entry in
     * the requested array, so the scan result isn't consulted. An empty array, as when the request
     * is interrupted, leads to the settings dialog.
     */
    public void handlePermissionResult(int requestCode, int[] grantResults, BlueToothWrap blueToothWrap) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_SETUP) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User granted permission, proceed with Bluetooth operations
                connectOrResetBluetooth();
            } else {
                // Permission denied - show dialog directing user to settings
                showBluetoothPermissionSettingsDialog();
            }
        }
    }

    /**
     * Returns early while mEnablingBT is set; otherwise starts the shared manager's service
     * whenever a manager exists.
     */
    public void checkBluetoothEnabled(BlueToothWrap blueToothWrap, Context context) {
        if (mEnablingBT) return;

        if (bluetoothManager != null && !bluetoothManager.isBluetoothEnabled()) {
            ApplicationMy bluetoothApp = (ApplicationMy) activity.getApplication();
        }

        // Start the Bluetooth service
        if (bluetoothManager != null) {
            bluetoothManager.startBluetoothService();
        }
    }

    public void sendData(byte[] data) {
        if (bluetoothManager != null) {
            bluetoothManager.sendData(data);
        }
    }

    /**
     * Returns 0 when there is no manager, the same value connectOrResetBluetooth treats as not
     * connected.
     */
    public int getConnectionState() {
        return bluetoothManager != null ? bluetoothManager.getConnectionState() : 0;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * The flag only gates checkBluetoothEnabled.
     */
    public void setEnablingBT(boolean enabling) {
        this.mEnablingBT = enabling;
    }

    public boolean isEnablingBT() {
        return mEnablingBT;
    }

    public void stopBluetoothService() {
    }
}
