package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.lorratro.lib.R;
import com.alibaba.fastjson.JSON;
import com.lorratro.lib.api.UnreUtils;
import com.lorratro.lib.api.callback.OnDownLoadListener;
import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;
import com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity;
import com.mileseey.meter.LaserMeter;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.platform.view.TbsManager;
import app.tbs.file.FileUtils2;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's library surface: the UnreUtils calls that no plugin method reaches, as the README shows them. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /** The SDK holds its scan listener weakly. */
    private OnScanListener scanListener;

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        UnreUtils.enableLog(true);
        // Called once before init and once after it, so the two results can be compared.
        System.out.println("uploadLogs before init: " + UnreUtils.uploadLogs(phone.app));
        UnreUtils.init(phone.app, "demo-app", "demo-secret", phone.cloud.url(), "127.0.0.1", phone.devicePort);
        System.out.println("getVersion: " + UnreUtils.getVersion());
        UnreUtils.enableVersionCheckWhenScan(true);
        System.out.println("isConnected: " + UnreUtils.isConnected(phone.app));
        System.out.println("uploadLogs: " + UnreUtils.uploadLogs(phone.app));

        // A scan: the stage's rules and drawings first, then point P-1 scanned and its finish reported.
        CountDownLatch downloaded = new CountDownLatch(1), scanned = new CountDownLatch(1);
        UnreUtils.download("S-1001", "S-1001", "D-101", new OnDownLoadListener() {
            public void onDownLoad(int progress) {
            }

            public void onDownLoadFinish(boolean ok, int failed) {
                System.out.println("download finished: " + ok);
                downloaded.countDown();
            }
        });
        // The result of await is ignored, so after 30 s the test carries on; a failed download
        // shows only as a missing "download finished" line.
        downloaded.await(30, TimeUnit.SECONDS);
        // Stored in the field rather than a local, so the listener stays reachable for the whole
        // test.
        scanListener = new OnScanListener() {
            public void onScanStateReport(ScanStatus state, String region, String extras, int progress) {
                System.out.println("scan: " + state + " " + progress);
            }

            public void onScanFinished(boolean ok, String result, String region, String extras, ScanError error) {
                // Reads "room" from the result text, which must therefore be a JSON object.
                System.out.println("scan finished: " + error + ", room " + JSON.parseObject(result).getString("room"));
                scanned.countDown();
            }
        };
        System.out.println("registerScanCallback: " + UnreUtils.registerScanCallback(scanListener));
        // The same region text is passed to startScan and to reportFinish.
        String region = "{\"projectId\":\"PR-1\",\"stageId\":\"S-1001\",\"buildingId\":\"B-1\",\"floorId\":\"F-1\",\"suiteId\":\"U-1\",\"pointId\":\"P-1\"}";
        // "D-101" is the same id that download was given.
        System.out.println("startScan: " + UnreUtils.startScan(region, "R-11", "D-101", "demo", null));
        // The latch is released by onScanFinished; after 60 s the test carries on without it.
        scanned.await(60, TimeUnit.SECONDS);
        System.out.println("reportFinish: " + UnreUtils.reportFinish(region, "demo", true));

        // The Bluetooth laser meter: a phone with LE, a meter nearby (stand-in), the user picks it.
        System.setProperty("robolectric.bindRealServices", "true");
        // Bluetooth is turned on and the LE feature declared before the SDK is asked about
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LaserMeter meter = new LaserMeter("00:11:22:33:44:55", "Mileseey D5");
        System.out.println("isSupportBlue: " + UnreUtils.isSupportBlue());
        UnreUtils.registBluetoothListener(reading -> System.out.println("reading: " + reading));
        UnreUtils.connectBluetooth(phone.app);
        // connectBluetooth starts an activity; its intent is taken from the application's queue,
        // and setup() brings the activity to resumed, where onResume starts the LE scan.
        DeviceScanActivity screen = Robolectric.buildActivity(DeviceScanActivity.class,
                shadowOf(phone.app).getNextStartedActivity()).setup().get();
        // The meter advertises only after the scan has started, and idling the looper delivers
        // what was posted.
        meter.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.device_list);
        // The count is the number of devices the scan added to the activity's adapter.
        System.out.println("meters listed: " + list.getAdapter().getCount());
        // Clicking position 0 runs the activity's item listener: the scan stops, the address is
        // recorded, the receiver is registered and the service is bound.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Two notifications are pushed, then the looper is idled so their broadcasts reach the
        // registered listener.
        meter.send("1.234");
        meter.send("error204");
        shadowOf(Looper.getMainLooper()).idle();
        UnreUtils.disconnectBluetooth(phone.app);
        // Reads the connection state of the first GATT opened on the meter's device after
        // disconnectBluetooth.
        System.out.println("meter connected after disconnectBluetooth: "
                + shadowOf(shadowOf(meter.device).getBluetoothGatts().get(0)).isConnected());

        // The app's X5 kernel and file-preview helpers.
        TbsManager.INSTANCE.initX5(phone.app, ok -> System.out.println("X5 kernel ready: " + ok));
        // Printed straight after initX5 is called, before its callback has necessarily fired.
        System.out.println("X5 installed: " + TbsManager.INSTANCE.isInstalled(phone.app));
        File dir = FileUtils2.INSTANCE.getPreviewDir(phone.app);
        System.out.println("preview dir: " + dir.getName() + ", exists " + dir.exists());
        System.out.println("extension of plan.pdf: " + FileUtils2.INSTANCE.getFileExtension("plan.pdf"));
        // The preview directory is printed before and after deleteRecursively, so both states
        // show.
        FileUtils2.INSTANCE.deleteRecursively(phone.app, dir);
        System.out.println("preview dir after deleteRecursively: exists " + dir.exists());
        phone.stop();
    }
}
