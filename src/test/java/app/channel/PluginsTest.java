/*
 * Checks channel wiring without a device. LanvoTixPlugin and FlutterCodeAutofillPlugin answer
 * getPlatformVersion with Android followed by the release, and notImplemented otherwise.
 * Ucl360Plugin registers its method channel and five event channels, sets a private sink field on
 * listen, clears it on cancel and removes its handlers on detach.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import app.Dart;
import app.autofill.FlutterCodeAutofillPlugin;
import app.lanvotix.LanvoTixPlugin;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    static final String UCL = Dart.UCL;
    /**
     * Event channel suffixes; each must match a Ucl360Plugin field named by the suffix plus Sink,
     * which sink() reads.
     */
    static final String[] EVENTS = {"scan", "connectStatus", "download", "hardware", "upload"};

    @Test
    public void platformVersionPluginsAnswerTheReleaseAndNothingElse() {
        Dart dart = new Dart().attach(new LanvoTixPlugin(), new FlutterCodeAutofillPlugin());
        for (String channel : new String[]{"lanvotix", "flutter_code_autofill"}) {
            assertEquals("Android " + Build.VERSION.RELEASE, dart.call(channel, "getPlatformVersion", null).value);
            assertEquals("notImplemented", dart.call(channel, "other", null).kind);
        }
    }

    @Test
    public void ucl360AttachesItsChannelsAndRoutesListenAndCancel() throws Exception {
        Ucl360Plugin plugin = new Ucl360Plugin();
        Dart dart = new Dart().attach(plugin);
        assertEquals("notImplemented", dart.call(UCL, "noSuchMethod", Collections.emptyMap()).kind);
        for (String name : EVENTS) {
            String channel = UCL + "/" + name;
            assertTrue(dart.messenger.hasHandler(channel));
            dart.listen(channel);
            assertNotNull(name, sink(plugin, name));
            dart.cancel(channel);
            assertNull(name, sink(plugin, name));
        }
        plugin.onDetachedFromEngine(dart.binding);
        assertFalse(dart.messenger.hasHandler(UCL));
        assertFalse(dart.messenger.hasHandler(UCL + "/scan"));
    }

    private static Object sink(Ucl360Plugin plugin, String name) throws Exception {
        // The field is read by reflection, so renaming a sink field makes this test fail with
        // NoSuchFieldException.
        Field field = Ucl360Plugin.class.getDeclaredField(name + "Sink");
        field.setAccessible(true);
        return field.get(plugin);
    }
}
