/*
 * Connects the app to a BLE device through BluetoothLeService and turns the service's broadcasts
 * into app events. serviceConnection fills in the service's manager and adapter, then connects to
 * deviceAddress. gattUpdateReceiver turns GATT broadcasts into connectCallback events, and for
 * data broadcasts passes a parsed or localized reading to dataListener. leScanCallback hands each
 * found device to the scan activity's list on the UI thread. One shared instance comes from
 * SingletonHolder, and deviceAddress, connectCallback, dataListener and scanAdapter are used
 * without null checks, so each must be set before its callback fires.
 */
package app.hardware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import app.logging.UclLog;

import com.blankj.utilcode.util.Utils;
import com.lorratro.lib.R;
import com.lorratro.lib.api.callback.BuletoothDataListener;
import com.lorratro.lib.hardware.bt.mileseey.BluetoothLeService;
import com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity.DeviceScanListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MileseeySdk {

    /**
     * Must be a DeviceScanListener, because leScanCallback casts it to one.
     */
    public ScanCallbackHandle scanAdapter;
    public String deviceAddress;

    /**
     * The characteristic that currently has notifications enabled. It is unsubscribed and cleared
     * before a read or write, and replaced when a notify-capable characteristic is found.
     */
    public BluetoothGattCharacteristic pendingCharacteristic;

    /**
     * Boxed and only ever set to false in this class, so it stays null until another class assigns
     * it.
     */
    public Boolean connected;

    public BluetoothLeService leService;
    public ConnectCallback connectCallback;
    public BuletoothDataListener dataListener;
    public final static int STATE_IDLE = 0;

    public interface ScanCallbackHandle {
    }

    public interface ConnectCallback {
        void onEvent(Map<String, String> message);
    }

    /**
     * The nested holder class is initialized on first access, which creates the single instance
     * then.
     */
    public static class SingletonHolder {
        public static final MileseeySdk instance = new MileseeySdk();
    }


    @SuppressWarnings("deprecation")
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        // May be called many times for the same device. AddDeviceRunnable skips devices already in
        // the list and devices without a name, and runOnUiThread moves the adapter change onto the
        // UI thread.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            ((DeviceScanListener) scanAdapter).activity.runOnUiThread(new AddDeviceRunnable((DeviceScanListener) scanAdapter, device));
        }
    };

    /**
     * Needs leService, which is set only after onServiceConnected.
     */
    public void disconnect() {//断开设备连接
        connected = false;
        leService.disconnect();
    }

    public boolean isSupportBle() {
        return Utils.getApp().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {// 管理service生命周期

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast succeeds only for a local bind to BluetoothLeService in this process.
            leService = ((BluetoothLeService.LocalBinder) service).getService();
            // The manager is fetched once per service instance, but the adapter is read again on
            // every connection. Either early return leaves the device unconnected.
            if (leService.bluetoothManager == null) {
                leService.bluetoothManager = (BluetoothManager) leService.getSystemService(Context.BLUETOOTH_SERVICE);
                if (leService.bluetoothManager == null) {
                    Log.e(BluetoothLeService.TAG, "Unable to initialize BluetoothManager.");
                    return;
                }
            }
            leService.bluetoothAdapter = leService.bluetoothManager.getAdapter();
            if (leService.bluetoothAdapter == null) {
                Log.e(BluetoothLeService.TAG, "Unable to obtain a BluetoothAdapter.");
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            leService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            leService = null;
        }
    };

    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
//                        or notification operations.
    public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("MileseeyBTSDK", "mGattUpdateReceiver action:" + action);
            // These action strings must match the ones the service broadcasts. Connected and
            // disconnected events carry a null data value.
            if ("com.lorratro.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "connected");
                map.put("data", null);
                connectCallback.onEvent(map);
            } else if ("com.lorratro.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "disconnected");
                map.put("data", null);
                connectCallback.onEvent(map);
            } else if ("com.lorratro.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Read, write and enable notification on the data characteristic of the custom service.
                BluetoothGatt gatt = leService.bluetoothGatt;
                List<BluetoothGattService> gattServices = gatt == null ? null : gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    // Only the service whose UUID equals this literal is handled, and from it only
                    // the characteristic named by GattUuids.dataCharUuid.
                    if (gattService.getUuid().toString().equals("0000ffb0-0000-1000-8000-00805f9b34fb")) {
                        BluetoothGattCharacteristic
                                characteristic = gattService.getCharacteristic(UUID.fromString(GattUuids.dataCharUuid));
                        final int charaProp = characteristic.getProperties();
                        // Properties is a bit mask, so read, write and notify are each tested and
                        // can all apply to one characteristic. The read and write branches first
                        // unsubscribe any characteristic left from an earlier pass.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            if (pendingCharacteristic != null) {
                                leService.setCharacteristicNotification(pendingCharacteristic, false);
                                pendingCharacteristic = null;
                            }
                            if (leService.bluetoothAdapter != null && leService.bluetoothGatt != null) {
                                leService.bluetoothGatt.readCharacteristic(characteristic);
                            } else {
                                Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
                            }
                        }
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            if (pendingCharacteristic != null) {
                                leService.setCharacteristicNotification(pendingCharacteristic, false);
                                pendingCharacteristic = null;
                            }
                            if (leService.bluetoothAdapter != null && leService.bluetoothGatt != null) {
                                // Writes whatever value the characteristic currently holds.
                                leService.bluetoothGatt.writeCharacteristic(characteristic);
                            } else {
                                Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
                            }
                        }
                        // Notify is handled last, so the subscription made here survives the
                        // clearing done by the read and write branches above it.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            pendingCharacteristic = characteristic;
                            leService.setCharacteristicNotification(pendingCharacteristic, true);
                        }
                    }
                }
            } else if ("com.lorratro.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Worked example: "R\n31 2C 32 0D 0A 00" splits into lines "R" and "31 2C 32 0D 0A
                // 00". The last line holds "2C", so distanceStr is "31 ", and line2, cut at "0D 0A
                // 00", is " 32 ". The result "R" + "and" + "(距离) 31 \n(角度)  32 " is split on "and"
                // below: data gets "R" and asdata gets the labelled part. Without "2C", asdata is
                // the raw last line. With a single line, that line fills both parts.
                String string = intent.getStringExtra("com.lorratro.bluetooth.le.EXTRA_DATA");// 读取返回结果

                String distanceStr = null;
                String returnAngleAndTemp = null;
                if (string != null) {
                    String[] lines = string.split("\n");
                    // line1 is the last line; for single-line data it is the same string as
                    // lines[0].
                    String line1 = lines[lines.length - 1];
                    if (!line1.contains("2C")) {
                        returnAngleAndTemp = new StringBuilder().append(lines[0]).append("and").append(line1).toString();
                    } else {
                        // With more than one "2C", only the first and last pieces are used and the
                        // middle pieces are dropped.
                        String[] arrayLine = line1.split("2C");
                        distanceStr = arrayLine[0];
                        String line2 = arrayLine[arrayLine.length - 1];
                        line2 = line2.split("0D 0A 00")[0];// 此处切掉最后面的代码 避免后数据干扰前面数据
                        String distance = new StringBuilder().append("(距离) ").append(distanceStr).append("\n").toString();
                        String angle = new StringBuilder().append("(角度) ").append(line2).toString();
                        returnAngleAndTemp = new StringBuilder().append(lines[0]).append("and").append(distance).append(angle).toString();
                    }
                }
                // Null only when the broadcast has no data extra.
                if (returnAngleAndTemp == null) {
                    return; // a broadcast without data
                }
                // Only the first two pieces are used. A device text that itself contains "and"
                // would split into more pieces, and pieces past the second are not used.
                String[] returnStr = returnAngleAndTemp.split("and");

                HashMap<String, String> map = new HashMap<>();
                map.put("type", "getData");
                map.put("data", returnStr[0]);
                map.put("asdata", returnStr[1]);
                connectCallback.onEvent(map);

                String reading = returnStr[0];
                UclLog.info("MileseeyBTSDK", "[mGattUpdateReceiver] onGetResult source:" + reading);
                // Codes are matched by substring in the order listed, and the first match selects
                // its string resource. An unmatched error text is passed on unchanged.
                if (reading.startsWith("error")) {
                    UclLog.info("MileseeyBTSDK", "[mGattUpdateReceiver] getErrorByCode:" + reading);
                    UclLog.info("MileseeyBTSDK", "[mGattUpdateReceiver] length:" + reading.length());
                    if (reading.contains("error204")) {
                        reading = context.getString(R.string.ble_error204);
                    } else if (reading.contains("error208")) {
                        reading = context.getString(R.string.ble_error208);
                    } else if (reading.contains("error220")) {
                        reading = context.getString(R.string.ble_error220);
                    } else if (reading.contains("error252")) {
                        reading = context.getString(R.string.ble_error252);
                    } else if (reading.contains("error253")) {
                        reading = context.getString(R.string.ble_error253);
                    } else if (reading.contains("error255")) {
                        reading = context.getString(R.string.ble_error255);
                    } else if (reading.contains("error256")) {
                        reading = context.getString(R.string.ble_error256);
                    } else if (reading.contains("error261")) {
                        reading = context.getString(R.string.ble_error261);
                    } else if (reading.contains("error500")) {
                        reading = context.getString(R.string.ble_error500);
                    }
                    UclLog.info("MileseeyBTSDK", "[mGattUpdateReceiver] onGetResult error:" + reading);
                }
                // Receives either the raw first part or the localized error message.
                dataListener.onGetResult(reading);
            }
        }
    };
}
