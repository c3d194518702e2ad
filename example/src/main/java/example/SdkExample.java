package example;

import com.lorratro.lib.api.UnreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's library surface: the UnreUtils calls that no plugin method reaches, as the README shows them. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        UnreUtils.enableLog(true);
        UnreUtils.init(phone.app, "demo-app", "demo-secret", phone.cloud.url(), "127.0.0.1", phone.devicePort);
        System.out.println("getVersion: " + UnreUtils.getVersion());
        UnreUtils.enableVersionCheckWhenScan(true);
        System.out.println("isConnected: " + UnreUtils.isConnected(phone.app));
        phone.stop();
    }
}
