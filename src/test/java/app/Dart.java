/*
 * Drives plugins from the test side the way the Flutter engine and Dart code would. attach hands
 * each plugin one shared binding over a StandInMessenger; call, listen and cancel post method
 * calls and event subscriptions on it; every wait pumps the Robolectric main looper in real time
 * through runLooper so that replies posted there can arrive. init must follow attach: it reports a
 * connected Wi-Fi network, starts DEVICE and CLOUD once per JVM and sends init with their
 * addresses. download, initWithStage and scan build on call and listen to reach a known stage or a
 * finished scan.
 */
package app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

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
    /**
     * Name of the main method channel; the event channels are this name plus a suffix such as
     * /download or /scan.
     */
    public static final String UCL = "com.ricent.plugin.ucl360/ucl360";
    /** The device stand-in, one a test JVM: the SDK keeps the address that the first init gave it. */
    public static final ScannerDevice DEVICE = new ScannerDevice();
    /** The cloud stand-in with its BIM and OSS, one a test JVM as well; init points the SDK at them. */
    public static final CloudServer CLOUD = new CloudServer("test-secret");
    /**
     * Zero until the first init starts DEVICE and CLOUD; later inits in the same JVM see it set
     * and skip starting them again.
     */
    private static int devicePort;

    /**
     * One messenger per Dart: the attached plugins register their channels on it, and call, listen
     * and cancel all go through it.
     */
    public final StandInMessenger messenger = new StandInMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);

    /** A method call's reply: "value", "error" or "notImplemented", with its value or error code. */
    public static final class Reply {
        /**
         * kind stays null until one of the Result callbacks runs, so a Reply returned after call's
         * 60 s wait ran out has kind null.
         */
        public String kind;
        public Object value;
        public String code;
    }

    /**
     * Calls onAttachedToEngine in argument order with this Dart's binding and returns this, so
     * init and calls can be chained.
     */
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
        // Sets a connected Wi-Fi network as the active one on the shadowed ConnectivityManager
        // before the plugin's init runs.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The class lock plus the devicePort check make DEVICE and CLOUD start at most once per
        // JVM even with concurrent inits; the OSS endpoint in AppConfig is set at that same
        // moment.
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
        // DEVICE is reached on loopback at the port its start returned, passed as a string.
        args.put("deviceIP", "127.0.0.1");
        args.put("devicePort", String.valueOf(devicePort));
        call(UCL, "init", args);
        // Its reply is not checked; because call waits for each reply in turn, init returns only
        // once this second call has come back.
        call(UCL, "getDeviceState", null); // queued behind init
        return this;
    }

    /**
     * Pairs consecutive strings as key and value: args("a", "1", "b", "2") gives {a=1, b=2}. It
     * needs an even count; with an odd one the last key fails with ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Object> args(String... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /** Downloads the cloud stand-in's stage S-1001 with its drawings, and waits for the end. */
    public Dart download(String drawIds) {
        String channel = UCL + "/download";
        // Subscribes before sending download so that no progress event is missed.
        List<Object> events = listen(channel);
        call(UCL, "download", args("projectId", "S-1001", "regionId", "S-1001", "drawIds", drawIds));
        // Waits up to 30 s, in 50 ms steps, for the final progress 100 event or any event
        // containing error:; it also returns normally on timeout, asserting nothing.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && !events.contains("{\"progress\":100}") && !events.toString().contains("error:"); ) {
            runLooper(50);
        }
        // The extra 300 ms lets work posted after the last event run before the subscription is
        // cancelled.
        runLooper(300);
        cancel(channel);
        return this;
    }

    /** init, then a clean device (after a poll, tasks that other tests left no longer count) and a downloaded stage. */
    public Dart initWithStage(String drawIds) throws Exception {
        init().call(UCL, "cleanDevice", null);
        download(drawIds);
        // This 3.5 s of looper time lets the poll mentioned in the doc comment happen before the
        // test proceeds.
        runLooper(3500);
        return this;
    }

    /** A region of stage S-1001 at the point, as the app sends it; extra JSON members may follow. */
    public static String region(String pointId, String more) {
        // The JSON is built by concatenation, so pointId goes in unescaped and more must begin
        // with a comma: region("P-1", ",\"opExtra\":\"x\"") ends in
        // \"pointId\":\"P-1\",\"opExtra\":\"x\"}.
        return "{\"projectId\":\"PR-1\",\"stageId\":\"S-1001\",\"buildingId\":\"B-1\",\"floorId\":\"F-1\","
                + "\"suiteId\":\"U-1\",\"pointId\":\"" + pointId + "\"" + more + "}";
    }

    /** Starts a scan; answers startScan's reply, and once it started, waits for the scan's finish event. */
    public Object scan(List<Object> scanEvents, Map<String, Object> args) {
        // Events already in the list are skipped, so a list shared across scans only ends the wait
        // on this scan's events.
        int before = scanEvents.size();
        Object reply = call(UCL, "startScan", args).value;
        // Any reply other than NO_ERROR, null included, is answered as is without waiting.
        if (!"NO_ERROR".equals(reply)) {
            return reply;
        }
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            runLooper(200);
            for (int i = before; i < scanEvents.size(); i++) {
                String status = JSON.parseObject((String) scanEvents.get(i)).getString("status");
                // Either status ends the wait, but what is answered is the newest event after the
                // 500 ms pause, not necessarily the one that matched.
                if ("finished".equals(status) || "failed".equals(status)) {
                    runLooper(500); // a failed state comes just before the finish callback
                    return scanEvents.get(scanEvents.size() - 1);
                }
            }
        }
        // After 60 s without either status the test fails, listing the events seen.
        throw new AssertionError("the scan did not end: " + scanEvents);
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
        // Pumps the main looper every 20 ms until a callback sets kind or 60 s pass; on timeout
        // the Reply comes back with kind null.
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            runLooper(20);
        }
        return reply;
    }

    /** Subscribes; each event, or "error:<code>" for a stream error, lands in the list answered. */
    public List<Object> listen(String channel) {
        // Wrapped with Collections.synchronizedList so that the sink's adds and the test's reads,
        // including toString, are serialised.
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        // The listen argument is a map whose eventName is the channel name itself; cancel sends
        // the same map.
        messenger.listen(channel, Collections.singletonMap("eventName", channel), new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                // A stream error becomes a string such as error:1001, which is why the waits
                // elsewhere search events.toString() for error:.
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
        // Each round sleeps at most 20 ms of wall time, clamped at 0 near the end, then idles the
        // main looper 20 ms of its own clock, so real threads and posted work both advance; it
        // runs once even for ms 0, and about three rounds for 50.
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, so the caller gets less looper time
                // than it asked for.
                Thread.currentThread().interrupt();
                return;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }
}
