package app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.blankj.utilcode.util.UtilsFileProvider;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandInMessenger;
import app.config.AppConfig;
import standin.CloudServer;
import standin.ScannerDevice;

/** The Dart side of the tests: attaches plugins as the engine does and talks to their channels. */
public final class Dart {
    public static final String UCL = "com.ricent.plugin.ucl360/ucl360";
    /** The device stand-in, one a test JVM: the SDK keeps the address that the first init gave it. */
    public static final ScannerDevice DEVICE = new ScannerDevice();
    /** The cloud stand-in with its BIM and OSS, one a test JVM as well; init points the SDK at them. */
    public static final CloudServer CLOUD = new CloudServer("test-secret");
    private static int devicePort;

    public final StandInMessenger messenger = new StandInMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);

    /** A method call's reply: "value", "error" or "notImplemented", with its value or error code. */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
    }

    public Dart attach(FlutterPlugin... plugins) {
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        return this;
    }

    /** As the host does: the phone on Wi-Fi, the device up, and the attached Ucl360Plugin initialised. */
    public Dart init() throws Exception {
        Robolectric.setupContentProvider(UtilsFileProvider.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        synchronized (Dart.class) {
            if (devicePort == 0) {
                devicePort = DEVICE.start();
                CLOUD.start();
                AppConfig.aliyunOssEndpoint = CLOUD.oss.url();
            }
        }
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "test-app");
        args.put("appSecret", "test-secret");
        args.put("cloudUrl", CLOUD.url());
        args.put("deviceIP", "127.0.0.1");
        args.put("devicePort", String.valueOf(devicePort));
        call(UCL, "init", args);
        call(UCL, "getDeviceState", null); // queued behind init
        return this;
    }

    public Reply call(String channel, String method, Object arguments) {
        final Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.kind = "value";
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.code = code;
                reply.kind = "error";
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            runLooper(20);
        }
        return reply;
    }

    /** Subscribes; each event, or "error:<code>" for a stream error, lands in the list answered. */
    public List<Object> listen(String channel) {
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        messenger.listen(channel, Collections.singletonMap("eventName", channel), new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error:" + code);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    public void cancel(String channel) {
        messenger.cancel(channel, Collections.singletonMap("eventName", channel));
    }

    /** Lets the main looper run for about ms of real time. */
    public static void runLooper(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }
}
