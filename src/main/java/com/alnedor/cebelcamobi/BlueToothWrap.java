package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityPOS1DeviceList;

/**
 * Second Bluetooth serial link, for the scale (see LibelaScale). sendMessage writes a request and
 * keeps the item until the scale's answer line (ending in CR LF) arrives; the line and the item are
 * then handed to onMessageRead on the UI thread. The scale is chosen with ActivityPOS1DeviceList
 * under ActivityPOS1.REQUEST_CONNECT_DEVICE_SCALE.
 */
public abstract class BlueToothWrap<T> {

	// The shop manager of the resumed screen; weighed items are added through it.
	protected ManagerPOS1Shop manager;

	private Activity activity;
	private Context context;
	private ServiceBluetoothSerial serialService;

	private T waitingItem;
	private final StringBuilder received = new StringBuilder();

	public abstract void onMessageRead(String str, T item);

	public void callOnCreate(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
		serialService = new ServiceBluetoothSerial(context, handler);
	}

	public void callOnResume(Activity activity, ManagerPOS1Shop manager) {
		this.activity = activity;
		this.manager = manager;
	}

	public void callOnStart() {
		if (serialService.getState() == 0) {
			serialService.start();
		}
	}

	public void callOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityPOS1.REQUEST_CONNECT_DEVICE_SCALE && resultCode == Activity.RESULT_OK) {
			String address = data.getExtras().getString(ActivityPOS1DeviceList.EXTRA_DEVICE_ADDRESS);
			serialService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		}
	}

	public void initiateConnect() {
		activity.startActivityForResult(new Intent(activity, ActivityPOS1DeviceList.class), ActivityPOS1.REQUEST_CONNECT_DEVICE_SCALE);
	}

	public boolean isConnected() {
		return serialService != null && serialService.getState() == 3;
	}

	/**
	 * Writes the message to the scale; item waits for the answer. Anything left unread from before
	 * is dropped.
	 */
	public void sendMessage(String message, T item) {
		waitingItem = item;
		received.setLength(0);
		serialService.write(message);
	}

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Constants.MESSAGE_READ:
					received.append(new String((byte[]) msg.obj, 0, msg.arg1));
					int end;
					while ((end = received.indexOf("\r\n")) >= 0) {
						String line = received.substring(0, end);
						received.delete(0, end + 2);
						if (waitingItem != null) {
							T item = waitingItem;
							waitingItem = null;
							onMessageRead(line, item);
						}
					}
					break;
				case Constants.MESSAGE_DEVICE_NAME:
					Toast.makeText(context, "Povezan na " + msg.getData().getString(Constants.DEVICE_NAME), Toast.LENGTH_SHORT).show();
					break;
				case Constants.MESSAGE_TOAST:
					Toast.makeText(context, msg.getData().getString(Constants.TOAST), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
}
