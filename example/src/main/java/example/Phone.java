package example;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.blankj.utilcode.util.UtilsFileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import app.config.AppConfig;
import standin.CloudServer;
import standin.ScannerDevice;
import standin.StandInServer;

/**
 * The phone's part, for the examples: the app's start-up, Wi-Fi as the active network, and the
 * stand-ins on 127.0.0.1 that it reaches.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final ScannerDevice device = new ScannerDevice();
    /** The cloud API with its BIM and OSS; its app secret is the calls file's. */
    final CloudServer cloud = new CloudServer("demo-secret");
    /**
     * Insertion order is kept, so stop shuts down device, cloud, bim and oss in that order; the
     * keys are the names the stop and start commands use.
     */
    final Map<String, StandInServer> standIns = new LinkedHashMap<>();
    /**
     * The port that device.start() returned, kept as text so fill can put it straight into lines.
     */
    final String devicePort;

    Phone() throws Exception {
        // Android creates the manifest's content providers as the app starts; utilcodex's hands Utils the app.
        Robolectric.setupContentProvider(UtilsFileProvider.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi becomes the active network, so any code that checks connectivity finds
        // the phone online.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        devicePort = String.valueOf(device.start());
        standIns.put("device", device);
        cloud.start();
        AppConfig.aliyunOssEndpoint = cloud.oss.url();
        standIns.put("cloud", cloud);
        standIns.put("bim", cloud.bim);
        standIns.put("oss", cloud.oss);
    }

    /** Puts the stand-ins' addresses into a line. */
    String fill(String line) {
        // Plain text replacement with no escaping; $DEVICE_IP always becomes 127.0.0.1.
        return line.replace("$DEVICE_IP", "127.0.0.1").replace("$DEVICE_PORT", devicePort).replace("$CLOUD_URL", cloud.url())
                .replace("$FILES_DIR", app.getFilesDir().getPath());
    }

    void stop() {
        for (StandInServer standIn : standIns.values()) {
            standIn.stop();
        }
    }
}
