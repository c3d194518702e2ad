/*
 * A bound service that owns one GATT connection and turns its events into broadcasts. Callers get
 * this instance through LocalBinder, set bluetoothAdapter, then call connect. From then on,
 * gattCallback reports connection, service discovery and data as intents whose actions start with
 * the ACTION prefix; DeviceScanActivity registers the receiver for those actions.
 * setCharacteristicNotification and disconnect use the GATT that connect stored, so they only work
 * after connect has been called.
 */
package com.lorratro.lib.hardware.bt.mileseey;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.hardware.bluetooth.GattUuids;

import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a given
 * Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";
    /**
     * The prefix for every action name and for the extra's key. DeviceScanActivity writes the same
     * full strings in its filter, so both places must change together.
     */
    private static final String ACTION = "com.lorratro.bluetooth.le.";

    public BluetoothManager bluetoothManager;
    /**
     * Not set in this class; connect reads it, so it must be set before connect is called.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * The GATT from the most recent connect; each connect replaces it.
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * LocalBinder hands back this very instance, so in-process clients call its methods directly.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    // Connection changes and received data go out as broadcasts to MileseeySdk.gattUpdateReceiver.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect the broadcast goes out first, then service discovery starts; its result
            // arrives in onServicesDiscovered. Other states, such as connecting, send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION + "ACTION_GATT_CONNECTED"));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION + "ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION + "ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications only arrive here once setCharacteristicNotification has enabled them
            // on both the phone and the device.
            broadcastData(characteristic);
        }
    };

    /** EXTRA_DATA is the value as text, a newline, then its bytes in hex ("31 2C 32 "). */
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02X on a Byte prints its unsigned value, so -1 gives "FF". For example, the text
            // "1.2" gives "31 2E 32 ", with a trailing space.
            hex.append(String.format("%02X ", b));
        }
        // The text part is decoded with the platform's default charset.
        sendBroadcast(new Intent(ACTION + "ACTION_DATA_AVAILABLE").putExtra(ACTION + "EXTRA_DATA", new String(data) + "\n" + hex));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean connect(String address) {
        // With autoConnect false, this asks for a direct connection; every later event comes
        // through gattCallback.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        // True only means a GATT object was created. The actual connection is announced later by
        // the ACTION_GATT_CONNECTED broadcast.
        return bluetoothGatt != null;
    }

    /** Switches notification on or off, on the phone and in the device's client configuration. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Both steps are needed: the local switch lets the phone deliver changes to
        // onCharacteristicChanged, and the descriptor write tells the device to send them.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    public void disconnect() {
        // bluetoothGatt stays set afterwards; the STATE_DISCONNECTED broadcast follows through the
        // callback.
        bluetoothGatt.disconnect();
    }
}
