/*
 * Tests a scan's whole life through Ucl360Plugin on drawing D-101 with rule R-11 and extras ex. It
 * covers the status sequence up to finished, then reading, editing, tagging, deleting walls,
 * reporting and deleting the task. It also covers moving a finished task to another point, a scan
 * failing as dirty, startScan's argument and device errors, and UnreDeviceScanner handling task
 * states it cannot map. Each scan test attaches a plugin, subscribes to the scan stream and runs
 * initWithStage. Results are checked in the JSON answers, in the files of the region's folder and
 * in the task_info table read through DbUtils.
 */
package app.channel;

import static app.Dart.DEVICE;
import static app.Dart.UCL;
import static app.Dart.args;
import static app.Dart.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.UnreUtils;
import com.lorratro.lib.api.common.OTAInfo;
import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.tasks.TaskState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.Dart;
import app.aliyun.StationUtils;
import app.database.DbUtils;
import app.file.FileManager;
import app.tasks.UnreTools;
import app.unre.scan.UnreDeviceScanner;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;
    private List<Object> events;

    @After
    public void detach() {
        if (dart != null) {
            plugin.onDetachedFromEngine(dart.binding);
        }
    }

    private void initWithStage() throws Exception {
        dart = new Dart().attach(plugin);
        events = dart.listen(UCL + "/scan");
        dart.initWithStage("D-101");
    }

    private static Map<String, Object> scanArgs(String region) {
        return args("region", region, "ruleId", "R-11", "drawId", "D-101", "extras", "ex");
    }

    private static String id(String region) {
        return StationUtils.buildRegionId(JSON.parseObject(region, UnreMeasurementRegion.class), "ex");
    }

    private static String dir(String region) {
        return FileManager.rootDir + "/S-1001/scans/" + id(region);
    }

    /**
     * True when task_info has a row with this unreId; reportFinish adds it and deleteTask removes
     * it, as the first test shows.
     */
    private static boolean stored(String unreId) {
        Cursor cursor = DbUtils.readDb.rawQuery("select * from task_info where unreId = ?", new String[]{unreId});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Arguments go through Dart.args as key and value strings, and only the reply's value is
     * answered.
     */
    private Object call(String method, String... keysAndValues) {
        return dart.call(UCL, method, args(keysAndValues)).value;
    }

    @Test
    public void aScanRunsToFinishedAndItsResultIsReadEditedReportedAndDeleted() throws Exception {
        initWithStage();
        assertEquals(true, dart.call(UCL, "registerScanCallback", null).value);
        String region = region("P-1", "");
        JSONObject last = JSON.parseObject((String) dart.scan(events, scanArgs(region)));
        List<String> states = new ArrayList<>();
        for (Object e : events) {
            JSONObject event = JSON.parseObject((String) e);
            states.add(event.getString("status") + " " + event.getIntValue("progress"));
        }
        // The first five events run pending 0, scanning 35, analyzing 80, then two sync events at
        // 90 and 91; the last one must be finished 100.
        assertEquals("[pending 0, scanning 35, analyzing 80, sync 90, sync 91]", states.subList(0, 5).toString());
        assertEquals("finished 100", states.get(states.size() - 1));
        assertEquals("ex", last.getString("extras"));
        String id = id(region), dir = dir(region);
        JSONObject result = JSON.parseObject(last.getString("data"));
        // The streamed result carries the region id plus a suffix after _, while result.json on
        // disk stores the plain id.
        assertTrue(result.getString("unreTaskId").startsWith(id + "_"));
        assertEquals(id, JSON.parseObject(FileManager.readFileString(dir + "/result.json")).getString("unreTaskId"));
        assertTrue(new File(dir + "/mesh_levelness0.jpg").exists());
        assertTrue(new File(dir + "/step_env.txt").exists());

        JSONObject read = JSON.parseObject((String) call("getScanResult", "region", region, "extras", "ex"));
        assertEquals(result.getString("unreTaskId"), read.getString("unreTaskId"));
        String room = "客厅".repeat(600); // long enough to cross the reads' 1024-byte chunks
        read.put("room", room);
        // The unreTaskId sent back is not stored: the next read keeps the original id but does
        // take the new room value.
        read.put("unreTaskId", "T-other");
        assertEquals(true, call("updateScanResult", "region", region, "scanResult", read.toJSONString(), "extras", "ex"));
        JSONObject updated = JSON.parseObject((String) call("getScanResult", "region", region, "extras", "ex"));
        assertEquals(room + " " + result.getString("unreTaskId"), updated.getString("room") + " " + updated.getString("unreTaskId"));

        // addFeature answers an empty string, writes the feature under the point in the stage's
        // tags.json and marks the stage as needing a feature upload.
        assertEquals("", call("addFeature", "stageId", "S-1001", "taskId", id, "pointId", "P-1", "feature", "door-right"));
        String tags = FileManager.readFileString(FileManager.rootDir + "/S-1001/tags.json");
        assertEquals("door-right", JSON.parseObject(tags).getJSONObject("features").getJSONObject("P-1").getString("feature"));
        assertTrue(DbUtils.needUploadFeature("S-1001"));

        // a wall goes with its mapping entries, a ceiling by one of its points
        JSONObject cut = JSON.parseObject((String) call("deleteWallData", "path", dir + "/mesh_w1.jpg", "id", "w1v1"));
        assertFalse(cut.getJSONObject("mapping").containsKey("m1"));
        cut = JSON.parseObject((String) call("deleteWallData", "path", dir + "/result.json", "id", "c1h2")).getJSONObject("data");
        // After both deletes the result holds 4 walls and no ceiling.
        assertEquals("4 walls, 0 ceilings", cut.getJSONArray("walls").size() + " walls, " + cut.getJSONArray("ceiling").size() + " ceilings");

        assertEquals(true, call("reportFinish", "region", region, "extras", "ex"));
        assertTrue(stored(id));
        // deleteTask removes both the folder and the task_info row, after which getScanResult
        // answers null and updateScanResult false.
        assertEquals(true, call("deleteTask", "region", region, "extras", "ex"));
        assertFalse(new File(dir).exists() || stored(id));
        assertNull(call("getScanResult", "region", region, "extras", "ex"));
        assertEquals(false, call("updateScanResult", "region", region, "scanResult", "{}", "extras", "ex"));
    }

    @Test
    public void aFinishedTaskMovesToANewPointAndIsReportedUnderAnother() throws Exception {
        initWithStage();
        String region = region("P-51", ""), moved = region("P-52", "");
        dart.scan(events, scanArgs(region));
        // Moving a task to the point it already has answers null; moving it to P-52 renames the
        // folder and the task in getDeviceState, and the answer carries P-52 and the new region's
        // id plus a suffix.
        assertNull(call("changePointId", "region", region, "extras", "ex", "newPointId", "P-51"));
        JSONObject renamed = JSON.parseObject((String) call("changePointId", "region", region, "extras", "ex", "newPointId", "P-52"));
        assertTrue(renamed.getString("unreTaskId").startsWith(id(moved) + "_"));
        assertEquals("P-52", renamed.getString("pointId"));
        assertFalse(new File(dir(region)).exists());
        assertEquals(id(moved), JSON.parseObject(FileManager.readFileString(dir(moved) + "/result.json")).getString("unreTaskId"));
        assertTrue(((String) call("getDeviceState")).contains(id(moved)));

        // The old region can no longer report; reporting the moved one with newPointId P-53 stores
        // the task under P-53's id, not P-52's.
        assertEquals(false, call("reportFinish", "region", region, "extras", "ex"));
        assertEquals(true, call("reportFinish", "region", moved, "extras", "ex", "newPointId", "P-53"));
        assertTrue(stored(id(region("P-53", ""))));
        assertFalse(stored(id(moved)));
    }

    @Test
    public void aDirtyScanFailsWhileTheDeviceTakesNoOtherAndItsReportCollectsItsFiles() throws Exception {
        initWithStage();
        String region = region("P-2", ",\"opExtra\":\"fail:dirty\"");
        assertEquals("NO_ERROR", dart.call(UCL, "startScan", scanArgs(region)).value);
        // The device takes one scan at a time, so a second startScan while the dirty scan runs
        // errors with code -1.
        assertEquals("-1", dart.call(UCL, "startScan", scanArgs(region("P-54", ""))).code);
        // Waits up to 300 rounds of 100 ms for a failed status in the stream.
        for (int i = 0; i < 300 && !events.toString().contains("\"status\":\"failed\""); i++) {
            Dart.runLooper(100);
        }
        Dart.runLooper(500);
        JSONObject last = JSON.parseObject((String) events.get(events.size() - 1));
        assertEquals("failed DIRTY_ERROR", last.getString("status") + " " + last.getString("data"));

        Map<String, Object> report = args("region", region, "extras", "ex");
        report.put("isSuccess", false);
        assertEquals(false, dart.call(UCL, "reportFinish", report).value);
        String id = id(region);
        // The failed report answers false but still writes reason.txt with the error into a cache
        // folder named by the id and UnreTools.getUniqueId(id, false).
        assertEquals("DIRTY_ERROR", FileManager.readFileString(FileManager.cacheDir + "/" + id + "_" + UnreTools.getUniqueId(id, false) + "/reason.txt"));
    }

    @Test
    public void startScanAnswersTheErrorsOfItsArgumentsAndOfTheDevice() throws Exception {
        initWithStage();
        String region = region("P-55", "");
        // With no region startScan answers null, with an unknown rule NO_RULER and with an unknown
        // drawing NO_DRAWMAP; refuse:busy, sent through UnreUtils directly, gives DEVICE_BUSY.
        assertNull(call("startScan", "ruleId", "R-11", "drawId", "D-101", "extras", "ex"));
        assertEquals("NO_RULER", call("startScan", "region", region, "ruleId", "R-99", "drawId", "D-101", "extras", "ex"));
        assertEquals("NO_DRAWMAP", call("startScan", "region", region, "ruleId", "R-11", "drawId", "D-999", "extras", "ex"));
        assertEquals("DEVICE_BUSY", UnreUtils.startScan(region("P-55", ",\"opExtra\":\"refuse:busy\""), "R-11", "D-101", "ex", null));
        // A forced OTA version one patch above the device's, with the scan version check on, gives
        // VERSION_ERROR; the finally block turns the check off and restores DEVICE.version and the
        // ota_sw_versions table so later tests are not affected.
        OTAInfo ota = new OTAInfo();
        ota.sw_version_no = "UCL_360_R_1.12.30";
        ota.force_upgrade = 1;
        DbUtils.updateOtaInfo(ota);
        String version = DEVICE.version;
        DEVICE.version = "UCL_360_R_1.12.29";
        UnreUtils.enableVersionCheckWhenScan(true);
        try {
            assertEquals("VERSION_ERROR", call("startScan", "region", region, "ruleId", "R-11", "drawId", "D-101", "extras", "ex"));
        } finally {
            UnreUtils.enableVersionCheckWhenScan(false);
            DEVICE.version = version;
            DbUtils.writeDb.execSQL("delete from ota_sw_versions");
        }
        // A region never scanned reports false; without extras reportFinish answers false and
        // getScanResult null; deleteWallData on the root folder answers an empty JSON array.
        assertEquals(false, UnreUtils.reportFinish(region, "ex", true));
        assertEquals(false, call("reportFinish", "region", region));
        assertNull(call("getScanResult", "region", region));
        assertEquals("[]", call("deleteWallData", "path", FileManager.rootDir));
    }

    @Test
    public void aTaskStateWithoutRegionOrKnownStateEndsAsAnUnknownErrorInsteadOfThrowing() {
        // The scanner is built directly, with no plugin or device, and its listener is set by
        // hand.
        UnreDeviceScanner scanner = new UnreDeviceScanner(RuntimeEnvironment.getApplication());
        List<String> finished = new ArrayList<>();
        OnScanListener listener = new OnScanListener() {
            public void onScanStateReport(ScanStatus state, String jsonData, String extras, int progress) {
            }

            public void onScanFinished(boolean hasData, String taskId, String region, String dataPath, ScanError error) {
                finished.add(hasData + " " + region + " " + error);
            }
        };
        scanner.listener = new WeakReference<>(listener);
        TaskState unknown = new TaskState(), failed = new TaskState();
        unknown.state = "uploading";
        failed.state = "failed";
        // Neither state carries a region, and uploading is not a state the scanner maps, so both
        // end in onScanFinished with no data, a null region and UNKNOW_ERROR instead of an
        // exception.
        scanner.handleTaskState(unknown);
        scanner.handleTaskState(failed);
        assertEquals("[false null UNKNOW_ERROR, false null UNKNOW_ERROR]", finished.toString());
    }
}
