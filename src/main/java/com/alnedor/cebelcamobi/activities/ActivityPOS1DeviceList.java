/*
 * Builds one list row per paired device, with the name and address on two lines, and keeps a
 * parallel list of addresses so that a tapped row's position picks its address directly. The
 * result is set to cancelled first, and a tap only replaces it with RESULT_OK and the address. In
 * BlueToothWrap that address is passed to the serial service's connect.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnedor.cebelcamobi.R;

import java.util.ArrayList;

/**
 * Device picker for the printer and the scale: lists the paired Bluetooth devices and returns the
 * chosen one's address under EXTRA_DEVICE_ADDRESS. Closing it without a choice gives RESULT_CANCELED.
 */
public class ActivityPOS1DeviceList extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    // Addresses in the order of the list rows
    private final ArrayList<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.select_device);
        // This is set before anything else so that back, the close button or any finish without a
        // tap returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a phone without Bluetooth; the list then shows only the
        // none-paired row.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // The row text and the address are added in the same step, so row i always matches
                // addresses.get(i).
                pairedDevices.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        if (addresses.isEmpty()) {
            // This placeholder row has no entry in addresses; with no paired devices it sits at
            // position 0 while addresses is empty.
            pairedDevices.add(getString(R.string.none_paired));
        }

        ListView list = (ListView) findViewById(R.id.paired_devices);
        list.setAdapter(pairedDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the placeholder row are ignored: its position 0 is not below
                // addresses.size() of 0.
                if (position >= addresses.size()) return;
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // closes without a choice (RESULT_CANCELED, set above)
        findViewById(R.id.close_device_picker).setOnClickListener(v -> finish());
    }
}
