/*
 * Lists Bluetooth LE devices and lets the user pick one. It shares state with the MileseeySdk
 * singleton: the SDK's leScanCallback does the scanning, and onCreate gives the SDK a
 * DeviceScanListener pointing at this activity. Scanning runs from onResume to onPause, and a
 * Timer runs MenuRefreshTask every second while it does. Picking a device stops the scan, stores
 * the address on the SDK, registers the SDK's receiver for BluetoothLeService's four broadcasts
 * and binds that service with the SDK's connection, after which the SDK handles the connection.
 */
package com.lorratro.lib.hardware.bt.mileseey;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.hardware.bluetooth.MenuRefreshTask;
import app.hardware.bluetooth.MileseeySdk;

import com.lorratro.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity {
    /**
     * The list's only adapter; the click handler looks up the picked device in its devices list by
     * position.
     */
    public DeviceListAdapter adapter;
    private final MileseeySdk sdk = MileseeySdk.SingletonHolder.instance;
    private BluetoothAdapter bluetoothAdapter;
    /** Non-null while scanning: it refreshes the options menu. */
    private Timer timer;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean bound;

    /**
     * Holds the activity, so the SDK, which receives this as scanAdapter in onCreate, can reach
     * the activity and its adapter.
     */
    public static class DeviceScanListener implements MileseeySdk.ScanCallbackHandle {
        public final DeviceScanActivity activity;

        public DeviceScanListener(DeviceScanActivity activity) {
            this.activity = activity;
        }
    }

    public class DeviceListAdapter extends BaseAdapter {
        /**
         * Kept in the order devices were added; list position i is index i.
         */
        public final List<BluetoothDevice> devices = new ArrayList<>();

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position, with no stable id per device.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, and a row is inflated only when none is handed in.
            if (view == null) {
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(devices.get(i).getName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(devices.get(i).getAddress());
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        adapter = new DeviceListAdapter();
        // Replaced on every onCreate, so the SDK always points at the newest activity.
        sdk.scanAdapter = new DeviceScanListener(this);
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(adapter);
        // The pick stops the scan, and the bound service connects to the device's address.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The scan is stopped before connecting, which also cancels the timer and switches the
            // menu back to Scan.
            scanLeDevice(false);
            // The address is stored on the shared SDK before the service is bound.
            sdk.deviceAddress = adapter.devices.get(position).getAddress();
            IntentFilter filter = new IntentFilter();
            // Each action is BluetoothLeService's prefix plus an action name, written out in full;
            // a change on either side breaks the match.
            filter.addAction("com.lorratro.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("com.lorratro.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.lorratro.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("com.lorratro.bluetooth.le.ACTION_DATA_AVAILABLE");
            // From API 26 on, the overload with flags is used and the receiver is marked not
            // exported. In both branches it is registered on the application context, so it
            // outlives this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().registerReceiver(sdk.gattUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(sdk.gattUpdateReceiver, filter);
            }
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bound = bindService(new Intent(this, BluetoothLeService.class), sdk.serviceConnection, BIND_AUTO_CREATE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts a scan; if a scan is already running, scanLeDevice does nothing.
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause means no scan keeps running while the activity is out of view.
        scanLeDevice(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service was started by BluetoothUtils.initSdk, so it and its connection outlive this binding.
        if (bound) {
            unbindService(sdk.serviceConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_scan, menu);
        // timer is null exactly when no scan runs, so only one of Scan and Stop is ever visible.
        menu.findItem(R.id.menu_scan).setVisible(timer == null);
        menu.findItem(R.id.menu_stop).setVisible(timer != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_scan starts a scan, and any other item stops it.
        scanLeDevice(item.getItemId() == R.id.menu_scan);
        return true;
    }

    @SuppressWarnings("deprecation")
    private void scanLeDevice(boolean enable) {
        // The timer doubles as the scanning flag: starting while already scanning, or stopping
        // while stopped, does nothing.
        if (enable && timer == null) {
            // The same leScanCallback object must be passed to stopLeScan for the scan to end.
            bluetoothAdapter.startLeScan(sdk.leScanCallback);
            timer = new Timer();
            // MenuRefreshTask runs right away and then every 1000 ms until the timer is cancelled.
            timer.schedule(new MenuRefreshTask(this), 0, 1000);
        } else if (!enable && timer != null) {
            bluetoothAdapter.stopLeScan(sdk.leScanCallback);
            timer.cancel();
            timer = null;
            // The timer is cleared before the menu is rebuilt, so onCreateOptionsMenu shows Scan
            // again.
            invalidateOptionsMenu();
        }
    }
}
