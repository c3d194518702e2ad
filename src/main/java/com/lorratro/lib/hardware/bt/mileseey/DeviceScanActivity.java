package com.lorratro.lib.hardware.bt.mileseey;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.hardware.bluetooth.MileseeySdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity {
    public DeviceListAdapter adapter;

    public static class DeviceScanListener implements MileseeySdk.ScanCallbackHandle {
        public final DeviceScanActivity activity;

        public DeviceScanListener(DeviceScanActivity activity) {
            this.activity = activity;
        }
    }

    public class DeviceListAdapter extends BaseAdapter {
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return view;
        }
    }
}
