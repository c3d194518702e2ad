package app.hardware.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity;

/**
 * Posted via runOnUiThread from the LE scan callback, so the adapter list changes on the UI
 * thread.
 */
public class AddDeviceRunnable implements Runnable {

    public final DeviceScanActivity.DeviceScanListener holder;
    public final BluetoothDevice device;

    /**
     * @param holder The scan listener whose activity hosts the device list adapter.
     * @param device The device to add to the list.
     */
    public AddDeviceRunnable(DeviceScanActivity.DeviceScanListener holder, BluetoothDevice device) {
        this.holder = holder;
        this.device = device;
    }

    @Override
    public void run() {
        DeviceScanActivity.DeviceListAdapter adapter = holder.activity.adapter;
        // Skips devices already listed and devices reporting no name.
        if (!adapter.devices.contains(device) && device.getName()!=null) {
            adapter.devices.add(device);
        }
        holder.activity.adapter.notifyDataSetChanged();
    }
}
