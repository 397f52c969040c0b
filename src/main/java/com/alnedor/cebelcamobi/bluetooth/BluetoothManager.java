/*
 * Wraps the device's Bluetooth adapter and one serial service so screens can enable Bluetooth,
 * pick a device, connect, send bytes and learn of state changes. The constructor creates the
 * serial service only when an adapter exists. Without it, the service-backed operations do nothing
 * and state reads as 0. The service reports back through the private handler. The handler records
 * connection state on the application object and forwards events to at most one attached callback.
 * When no callback is attached, it shows toast messages itself.
 */
package com.alnedor.cebelcamobi.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ServiceBluetoothSerial;
import com.alnedor.cebelcamobi.activities.ActivityPOS1DeviceList;

/**
 * Provides a single point of control for
 * Bluetooth operations and state management.
 */
public class BluetoothManager {

    // Message types sent from the ServiceBluetoothSerial Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the ServiceBluetoothSerial Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Request codes
    private static final int REQUEST_CONNECT_DEVICE = 2001;
    /**
     * These codes are passed to startActivityForResult, so the launching activity receives them in
     * its result handler and can tell the enable request from the device picker.
     */
    private static final int REQUEST_ENABLE_BT = 2002;

    /**
     * Holds the application context, not the caller's context, so the handler's ApplicationMy
     * check can match and the fallback toasts do not depend on a particular activity.
     */
    private final Context context;
    private BluetoothAdapter bluetoothAdapter;
    private ServiceBluetoothSerial serialService;
    /**
     * Holds a single listener; attaching replaces it rather than adding a second one.
     */
    private BluetoothCallback callback;

    public interface BluetoothCallback {
        void onBluetoothStateChanged(int state);
        void onDeviceConnected(String deviceName);
        void onToastRequired(String message);
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; serialService then stays null
     * and every method guarded on it becomes a no-op.
     */
    public BluetoothManager(Context context, BluetoothCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            serialService = new ServiceBluetoothSerial(this.context, mHandler);
        }
    }

    /**
     * Immediately pushes the current state, for example 0 when no service exists, so a newly
     * attached listener need not wait for the next change; passing null here throws at that call.
     */
    public void attachCallback(BluetoothCallback callback) {
        this.callback = callback;
        // Notify the callback of current state
        callback.onBluetoothStateChanged(getConnectionState());
    }

    /**
     * Clears the listener only when it is the same instance, so a screen detaching late cannot
     * remove a listener that a newer screen already attached.
     */
    public void detachCallback(BluetoothCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Does nothing when there is no adapter or it is already on; on Android 12 and later it also
     * skips silently unless both the connect and scan permissions are granted.
     */
    public void requestEnableBluetooth(Activity activity) {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Check for Bluetooth permissions before starting activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean hasConnectPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                boolean hasScanPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;

                if (hasConnectPermission && hasScanPermission) {
                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else {
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Starts only from state 0, so repeated calls leave an already running or connected service
     * alone.
     */
    public void startBluetoothService() {
        // State 0: service idle
        if (serialService != null && serialService.getState() == 0) {
            serialService.start();
        }
    }

    public void stopBluetoothService() {
        if (serialService != null) {
            serialService.stop();
        }
    }

    public void connectToDevice(BluetoothDevice device) {
        if (serialService != null) {
            serialService.connect(device);
        }
    }

    /**
     * Unlike the enable request, this does not check for an adapter; on Android 12 and later,
     * missing permissions are only logged.
     */
    public void showDeviceListToConnect(Activity activity) {
        // Check for Bluetooth permissions before starting activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasConnectPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            boolean hasScanPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;

            if (hasConnectPermission && hasScanPermission) {
                Intent i = new Intent(activity, ActivityPOS1DeviceList.class);
                activity.startActivityForResult(i, REQUEST_CONNECT_DEVICE);
            } else {
                Log.d("BluetoothManager", "Bluetooth permissions not granted");
            }
        } else {
            Intent i = new Intent(activity, ActivityPOS1DeviceList.class);
            activity.startActivityForResult(i, REQUEST_CONNECT_DEVICE);
        }
    }

    public void sendData(byte[] data) {
        if (serialService != null) {
            serialService.write(data);
        }
    }

    public int getConnectionState() {
        // Returns 0 when there is no service, the same value startBluetoothService treats as idle.
        return serialService != null ? serialService.getState() : 0;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public ServiceBluetoothSerial getSerialService() {
        return serialService;
    }

    /**
     * Built as a field initializer, which runs before the constructor body, so the handler already
     * exists when it is handed to the service; the no-argument Handler binds to the creating
     * thread's looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Update global printer status
            if (msg.what == MESSAGE_STATE_CHANGE) {
                // Runs before the callback check, so the application-wide printer status stays
                // current even while no listener is attached.
                if (context instanceof ApplicationMy) {
                    ((ApplicationMy) context).setPrinterStatus(msg.arg1);
                }
            }

            // Only notify callback if it exists
            if (callback != null) {
                // MESSAGE_READ and MESSAGE_WRITE match no case and are ignored here.
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        callback.onBluetoothStateChanged(msg.arg1);
                        break;
                    case MESSAGE_DEVICE_NAME:
                        String deviceName = msg.getData().getString(DEVICE_NAME);
                        callback.onDeviceConnected(deviceName);
                        break;
                    case MESSAGE_TOAST:
                        String toastMsg = msg.getData().getString(TOAST);
                        callback.onToastRequired(toastMsg);
                        break;
                }
            } else {
                // Fallback when no callback is attached
                if (msg.what == MESSAGE_TOAST) {
                    // Only toast messages get a fallback; state and device-name messages are
                    // dropped while no callback is attached.
                    String toastMsg = msg.getData().getString(TOAST);
                    Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
