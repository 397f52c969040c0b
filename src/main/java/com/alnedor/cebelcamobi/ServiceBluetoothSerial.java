package com.alnedor.cebelcamobi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link (RFCOMM, Serial Port Profile) to one Bluetooth device: the receipt printer, or the
 * scale through BlueToothWrap. One thread connects, a second one reads while connected; writes go
 * out on the caller's thread. Every state change, the device name, the bytes read and written and
 * the toasts are posted to the handler with the codes and keys of Constants.
 */
public class ServiceBluetoothSerial {
    private static final String TAG = "ServiceBluetoothSerial";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Connection states, as ApplicationMy and ActivityPOS1 read them. State 1 (not connected) is
    // never set: BluetoothHelper offers the device list only in states 0 and 3.
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Context context;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;

    public ServiceBluetoothSerial(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        state = STATE_NONE;
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Starts a fresh session: any link is dropped and the service waits idle (0) for connect().
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Drops any link and connects to the device in the background (state 2, then 3 or back to 0).
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        try {
            connectThread = new ConnectThread(device, device.createRfcommSocketToServiceRecord(SPP_UUID));
        } catch (IOException e) {
            Log.e(TAG, "socket not created", e);
            sendToast(R.string.connection_failed);
            setState(STATE_NONE);
            return;
        }
        setState(STATE_CONNECTING);
        connectThread.start();
    }

    /**
     * Only the thread that is still the current one may change the state; a cancelled one is ignored.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, ConnectThread from) throws IOException {
        if (connectThread != from) return;
        connectedThread = new ConnectedThread(socket);
        connectThread = null;
        connectedThread.start();

        Message msg = handler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread from) {
        if (connectThread != from) return;
        connectThread = null;
        sendToast(R.string.connection_failed);
        setState(STATE_NONE);
    }

    private synchronized void connectionLost(ConnectedThread from) {
        if (connectedThread != from) return;
        connectedThread = null;
        sendToast(R.string.connection_lost);
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private void sendToast(int resId) {
        Message msg = handler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, context.getString(resId));
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Sends the bytes when connected; otherwise they are dropped.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        r.write(out);
    }

    public void write(int oneByte) {
        write(new byte[]{(byte) oneByte});
    }

    public void write(String str) {
        write(str.getBytes());
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, BluetoothSocket socket) {
            this.device = device;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.connect();
                connected(socket, device, this);
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                connectionFailed(this);
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    handler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "read failed", e);
            }
            cancel();
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                out.write(buffer);
                handler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
