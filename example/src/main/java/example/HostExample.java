/*
 * Runs a calls file against the real plugins under Robolectric, doing the Flutter engine's part.
 * main stores the file path in a system property and has JUnit run this class, or SdkExample for
 * "sdk". The test attaches every plugin to one binding over the shared messenger, passes each line
 * through Phone.fill and then run(String), and detaches the plugins at the end. All waiting goes
 * through runLooper, which sleeps and advances the main looper together, so work the plugins post
 * to the main thread gets to run.
 */
package example;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.autofill.FlutterCodeAutofillPlugin;
import app.channel.Ucl360Plugin;
import app.lanvotix.LanvoTixPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandInMessenger;

/**
 * The host example: it does the Flutter engine's part under Robolectric. It attaches the plugins
 * to a binding on the application context, runs a calls file (one Dart-side action a line) and
 * prints what comes back, then detaches the plugins.
 *
 * <pre>
 * &lt;channel&gt; &lt;method&gt; &lt;JSON arguments&gt;   send a method call and print its reply
 * listen &lt;event channel&gt;                subscribe with {"eventName": channel}, print its events
 * cancel &lt;event channel&gt;                end that subscription
 * wait &lt;ms&gt;                             let the main looper run
 * stop device|cloud|bim|oss              that stand-in stops answering
 * start device|cloud|bim|oss             it answers again, on its port
 * </pre>
 * The {@link Phone} starts the stand-ins; in a line, $DEVICE_IP and $DEVICE_PORT stand for the
 * device stand-in's address and port, $CLOUD_URL for the cloud stand-in's base URL, $FILES_DIR for
 * the app's files directory. Graphics are native, so that images are drawn for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * Longest real time call waits for a reply before it prints "no reply": two minutes, spent in
     * 20 ms looper slices.
     */
    private static final long REPLY_TIMEOUT_MS = 120_000;

    public static void main(String[] args) {
        // Exit code 2 means a usage error, 1 a failed run and 0 success.
        if (args.length < 1) {
            System.err.println("usage: HostExample <calls file> | sdk");
            System.exit(2);
        }
        // JUnit creates the test instance, so the path reaches run() through this property rather
        // than through a constructor.
        System.setProperty("example.calls", args[0]);
        // Any argument other than "sdk" is taken as the calls file path; SdkExample never reads
        // the property.
        Result result = new JUnitCore().run("sdk".equals(args[0]) ? SdkExample.class : HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Shared by the binding and by run and call, so the channels the plugins register are the ones
     * the calls file reaches.
     */
    private final StandInMessenger messenger = new StandInMessenger();
    /**
     * Set in run() and used later by the stop and start commands and by fill.
     */
    private Phone phone;

    @Test
    public void run() throws Exception {
        // The whole file is read first, so a missing file fails the test before any plugin is
        // attached.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("example.calls")), StandardCharsets.UTF_8);
        Application app = RuntimeEnvironment.getApplication();
        phone = new Phone();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        List<FlutterPlugin> plugins = new ArrayList<>();
        plugins.add(new LanvoTixPlugin());
        plugins.add(new FlutterCodeAutofillPlugin());
        plugins.add(new Ucl360Plugin());
        plugins.add(new io.flutter.plugins.camera.CameraPlugin());
        // Every plugin is attached before the first line runs and detached, in the same list
        // order, after the last line.
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        for (String line : lines) {
            line = line.trim();
            // Lines are trimmed first, so blank lines and indented lines starting with # are both
            // skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The echo shows the line as written, before its placeholders are filled.
            System.out.println("> " + line);
            run(phone.fill(line));
        }
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        runLooper(200);
        phone.stop();
    }

    private void run(String line) throws Exception {
        // At most three parts, so JSON arguments that contain spaces stay whole: "ch m {"a": 1}"
        // splits into ch, m and {"a": 1}.
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "wait":
                // The number is milliseconds of real time, and the looper clock is moved by the
                // same amount.
                runLooper(Long.parseLong(parts[1]));
                return;
            case "listen": {
                final String channel = parts[1];
                // The same {"eventName": channel} map is sent on listen and on cancel, so both
                // reach the same stream.
                boolean handled = messenger.listen(channel, eventArgs(channel), new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        System.out.println("  [" + channel + "] " + show(event));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("  [" + channel + "] error " + code + ": " + message);
                    }

                    @Override
                    public void endOfStream() {
                        System.out.println("  [" + channel + "] end of stream");
                    }
                });
                // The messenger's boolean is false when no stream handler is registered on that
                // channel.
                System.out.println(handled ? "  listening" : "  no stream handler on " + channel);
                return;
            }
            case "stop":
                // The keys are the names Phone registered: device, cloud, bim and oss.
                phone.standIns.get(parts[1]).stop();
                System.out.println("  " + parts[1] + " stopped");
                return;
            case "start":
                phone.standIns.get(parts[1]).start();
                System.out.println("  " + parts[1] + " started");
                return;
            case "cancel":
                System.out.println(messenger.cancel(parts[1], eventArgs(parts[1])) ? "  cancelled" : "  no stream handler on " + parts[1]);
                return;
            default:
                // Any other first word is a channel name. A missing method becomes "", missing
                // arguments become null, and JSON arguments are parsed and reshaped by decode.
                call(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? decode(JSON.parse(parts[2])) : null);
        }
    }

    private void call(String channel, String method, Object arguments) {
        // A one-slot array, so the anonymous Result can store the reply; null means nothing has
        // arrived yet.
        final String[] reply = new String[1];
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "  = " + show(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "  error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                reply[0] = "  not implemented";
            }
        });
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        // The reply is checked between 20 ms looper slices, so a reply the plugin posts to the
        // main thread can arrive; the loop stops at the first callback that fires.
        while (reply[0] == null && System.currentTimeMillis() < deadline) {
            runLooper(20);
        }
        System.out.println(reply[0] != null ? reply[0] : "  no reply");
    }

    /** Lets the main looper run for about ms of real time, keeping its clock in step. */
    private static void runLooper(long ms) {
        // Each pass sleeps one real slice and then idles the looper by the same amount, so ms = 50
        // gives slices of about 20, 20 and 10. Because this is a do-while, ms = 0 still makes one
        // zero-length pass.
        long end = System.currentTimeMillis() + ms;
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        do {
            long step = Math.min(20, Math.max(0, end - System.currentTimeMillis()));
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early instead of idling any further.
                Thread.currentThread().interrupt();
                return;
            }
            looper.idleFor(step, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }

    private static Map<String, Object> eventArgs(String channel) {
        return Collections.singletonMap("eventName", channel);
    }

    private static String show(Object value) {
        // Strings print raw, without JSON quotes; every other value, null included, goes through
        // fastjson.
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    /** Turns parsed JSON into what Flutter's standard codec hands a plugin. */
    static Object decode(Object json) {
        // Rebuilds JSON objects as HashMap and arrays as ArrayList, decoding each value on the
        // way. For example, {"a":[1,2.5]} becomes a map whose list holds the integer 1 and the
        // Double 2.5.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(e.getKey(), decode(e.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) json) {
                list.add(decode(o));
            }
            return list;
        }
        // fastjson parses decimal numbers to BigDecimal, which the standard codec has no type for,
        // so they become double and any digits beyond double precision are lost.
        if (json instanceof BigDecimal) {
            return ((BigDecimal) json).doubleValue();
        }
        return json;
    }
}
