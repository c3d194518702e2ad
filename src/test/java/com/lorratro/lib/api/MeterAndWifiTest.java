/*
 * Tests the lib's Bluetooth and Wi-Fi entry points with Robolectric shadows. @Before enables the
 * default adapter and creates a LaserMeter. pickMeter runs the path the Bluetooth tests share:
 * connectBluetooth starts DeviceScanActivity, the meter advertises into that activity's running
 * scan, and the first row is clicked to connect. Other tests check BLE support through the plugin
 * and the Wi-Fi hand-off to system settings.
 */
package com.lorratro.lib.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratro.lib.R;
import com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity;
import com.lorratro.lib.wifi.WifiActivity;
import com.mileseey.meter.LaserMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.Dart;
import app.channel.Ucl360Plugin;
import app.hardware.bluetooth.MileseeySdk;

@RunWith(RobolectricTestRunner.class)
public class MeterAndWifiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LaserMeter meter;

    @Before
    public void meterNearby() {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        meter = new LaserMeter("00:11:22:33:44:55", "Mileseey D5");
    }

    /** connectBluetooth opens the device list; the meter shows up in its scan and is picked. */
    private ListView pickMeter() {
        UnreUtils.connectBluetooth(app);
        // The activity is built from the intent that connectBluetooth started. setup runs create,
        // start and resume, so the LE scan is already registered before advertise calls into it.
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // advertise only reaches scans already running, which is why it comes after setup.
        meter.advertise();
        // The first idle delivers the scan result to the list. The second idle, after the click,
        // lets the connection answer that the meter posts on the main looper arrive.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.device_list);
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    @Test
    public void connectBluetoothListsTheMeterAndConnectsThePickedOne() {
        ListView list = pickMeter();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mileseey D5", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText());
        // The first GATT opened on the meter must be connected, and it must be the same object
        // that MileseeySdk's LE service holds.
        BluetoothGatt gatt = shadowOf(meter.device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isConnected());
        assertSame(gatt, MileseeySdk.SingletonHolder.instance.leService.bluetoothGatt);
    }

    @Test
    public void registBluetoothListenerGetsReadingsAndLocalizedErrors() {
        pickMeter();
        List<String> results = new ArrayList<>();
        UnreUtils.registBluetoothListener(results::add);
        // A broadcast without data must add nothing, so results holds only the two readings sent
        // below.
        app.sendBroadcast(new Intent("com.lorratro.bluetooth.le.ACTION_DATA_AVAILABLE")); // no data: no reading
        meter.send("1.234");
        meter.send("error204");
        shadowOf(getMainLooper()).idle();
        // Readings keep their order. "error204" comes back as the localized ble_error204 string,
        // not as the raw text.
        assertEquals(Arrays.asList("1.234", app.getString(R.string.ble_error204)), results);
    }

    @Test
    public void disconnectBluetoothEndsTheLink() {
        pickMeter();
        UnreUtils.disconnectBluetooth(app);
        assertFalse(shadowOf(shadowOf(meter.device).getBluetoothGatts().get(0)).isConnected());
    }

    @Test
    public void isSupportBlueFollowsThePhone() throws Exception {
        Ucl360Plugin plugin = new Ucl360Plugin();
        Dart dart = new Dart().attach(plugin).init();
        // Robolectric's package manager reports no BLE feature until one is set, and isSupportBlue
        // follows that flag.
        assertFalse(UnreUtils.isSupportBlue());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(UnreUtils.isSupportBlue());
        plugin.onDetachedFromEngine(dart.binding);
    }

    @Test
    public void connectSendsTheUserToWifiSettings() {
        Dart dart = new Dart().attach(new Ucl360Plugin());
        // connect answers with a plain value rather than an error, and it starts an activity that
        // resolves to WifiActivity.
        assertEquals("value", dart.call("com.ricent.plugin.ucl360/ucl360", "connect", null).kind);
        Intent wifi = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), app.getPackageManager().resolveActivity(wifi, 0).activityInfo.name);
        // Only create runs. Within it, WifiActivity starts the system Wi-Fi settings and finishes
        // itself.
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class, wifi).create().get();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
