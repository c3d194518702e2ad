/*
 * Tests Ucl360Plugin's device calls against DEVICE. It covers the answers of info, state, version,
 * clean and interrupt, the hardware event, mute mode pausing the state polls, a stopped device
 * reading as disconnected, and re-registering the scan callback after interrupt. Poll activity is
 * measured with DEVICE.hits on /nuc/queryState2 over fixed looper waits. detach resets lowBattery
 * and restarts DEVICE, because tests change it or stop it.
 */
package app.channel;

import static app.Dart.DEVICE;
import static app.Dart.UCL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.Dart;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;

    @After
    public void detach() throws Exception {
        plugin.onDetachedFromEngine(dart.binding);
        DEVICE.lowBattery = false;
        DEVICE.start();
    }

    @Test
    public void deviceJobsAnswerFromTheDevice() throws Exception {
        // Set before init so that the first hardware event already reports the low battery.
        DEVICE.lowBattery = true;
        dart = new Dart().attach(plugin);
        List<Object> hardware = dart.listen(UCL + "/hardware");
        dart.init();
        assertEquals(true, dart.call(UCL, "isConnected", null).value);
        JSONObject info = JSON.parseObject((String) dart.call(UCL, "getDeviceInfo", null).value);
        assertEquals(DEVICE.serial, info.getString("SN"));
        JSONObject state = JSON.parseObject((String) dart.call(UCL, "getDeviceState", null).value);
        assertEquals("Idle", state.getString("state"));
        assertEquals(false, dart.call(UCL, "isDeviceWorking", null).value);
        JSONObject upgrade = JSON.parseObject((String) dart.call(UCL, "checkDeviceVersion", null).value);
        assertEquals(DEVICE.version, upgrade.getString("deviceVersion"));
        assertEquals(true, dart.call(UCL, "cleanDevice", null).value);
        // cleanDevice must actually reach the device's /nuc/clean endpoint, not only answer true.
        assertTrue(DEVICE.hits("/nuc/clean") > 0);
        assertEquals(true, dart.call(UCL, "interrupt", null).value);
        Dart.runLooper(300);
        assertEquals("{\"isLowBattery\":true,\"isLowSpace\":false}", hardware.get(0));
    }

    @Test
    public void muteModePausesThePollsAndMissingEnableAnswersFalse() throws Exception {
        dart = new Dart().attach(plugin).init();
        // An empty map, with no enable key, answers false.
        assertEquals(false, dart.call(UCL, "inMuteMode", Collections.emptyMap()).value);
        assertEquals(true, dart.call(UCL, "inMuteMode", Collections.singletonMap("enable", true)).value);
        // The 500 ms settle lets a poll already in flight land before the count is taken; over the
        // next 3.5 s the count must not change.
        Dart.runLooper(500);
        int polls = DEVICE.hits("/nuc/queryState2");
        Dart.runLooper(3500);
        assertEquals(polls, DEVICE.hits("/nuc/queryState2"));
        assertEquals(true, dart.call(UCL, "inMuteMode", Collections.singletonMap("enable", false)).value);
        Dart.runLooper(3500);
        assertTrue(DEVICE.hits("/nuc/queryState2") > polls);
    }

    @Test
    public void aDeviceThatStopsAnsweringReadsAsNotConnected() throws Exception {
        dart = new Dart().attach(plugin);
        List<Object> status = dart.listen(UCL + "/connectStatus");
        dart.init();
        // DEVICE is stopped after init, so every call meets an unreachable device: getDeviceInfo
        // errors with code 404, getDeviceState errors, and the boolean calls answer false.
        DEVICE.stop();
        assertEquals(false, dart.call(UCL, "isConnected", null).value);
        assertEquals("404", dart.call(UCL, "getDeviceInfo", null).code);
        assertEquals("error", dart.call(UCL, "getDeviceState", null).kind);
        assertEquals(false, dart.call(UCL, "isDeviceWorking", null).value);
        // 10.5 s of looper time passes before the first connectStatus event must be false.
        Dart.runLooper(10_500);
        assertEquals(false, status.get(0));
    }

    @Test
    public void interruptThenRegisterScanCallbackLeavesOnePoller() throws Exception {
        dart = new Dart().attach(plugin).init(); // init registers the scan callback
        assertEquals(true, dart.call(UCL, "interrupt", null).value);
        assertEquals(true, dart.call(UCL, "registerScanCallback", null).value);
        Dart.runLooper(300);
        assertEquals(true, dart.call(UCL, "registerScanCallback", null).value); // already polling
        Dart.runLooper(500);
        // Counting starts only after a 500 ms settle, so polls started by the two registrations
        // are not counted.
        int polls = DEVICE.hits("/nuc/queryState2");
        Dart.runLooper(6000);
        int more = DEVICE.hits("/nuc/queryState2") - polls;
        assertTrue("polls in 6 s: " + more, more <= 3);
    }
}
