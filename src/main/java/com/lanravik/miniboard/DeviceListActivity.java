/*
 * Shows the bonded devices and adds each device that a discovery broadcast reports. The picked
 * device's address is returned as the activity result. Each list item is the name and the address
 * joined by a newline. The result starts as RESULT_CANCELED, so leaving without a pick cancels.
 */
package com.lanravik.miniboard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a scan finds. Picking one returns its address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    /**
     * Registered only for ACTION_FOUND, so each intent carries one found device. A device reported
     * again, or one that is already bonded, is added as another item.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Stays in force unless an item is picked, so the back key returns a cancel.
        setResult(Activity.RESULT_CANCELED);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : mBtAdapter.getBondedDevices())
            addDevice(device);

        ListView list = findViewById(R.id.devices);
        list.setEmptyView(findViewById(R.id.none_paired));
        list.setAdapter(mDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The scan is stopped before leaving, as it keeps running in the adapter after the
                // activity is gone.
                mBtAdapter.cancelDiscovery();
                // The address is the last line of the item
                String info = mDevices.getItem(position);
                Intent intent = new Intent();
                // Taking the text after the last newline also works when the name itself has a
                // newline. For "Pen" plus a newline plus the address, the address starts at index
                // 4.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.lastIndexOf('\n') + 1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling first restarts a scan that is already running, instead of leaving the
                // old one in place.
                mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    private void addDevice(BluetoothDevice device) {
        // A device with no name shows as "null" through string concatenation.
        mDevices.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(mReceiver);
    }
}
