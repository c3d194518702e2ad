/*
 * Tests manual matching and multi-station combining through Ucl360Plugin. A region whose opExtra
 * is manual_match stops at a manual_match status until finishMatch or cancelMatch, and the match
 * and result files in the scan's folder follow each update. multiStationCombine merges or splits
 * station results depending on drawType. Each test attaches a plugin, subscribes to the scan
 * stream, then runs initWithStage so a clean device and the downloaded stage are in place. waitFor
 * pumps the looper until a new event carries the awaited status; task ids and folders come from
 * StationUtils.buildRegionId with extras mx.
 */
package app.channel;

import static app.Dart.UCL;
import static app.Dart.args;
import static app.Dart.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.Dart;
import app.aliyun.StationUtils;
import app.file.FileManager;

/** Matching and combining, on drawing D-102 (the stations P-61 and P-62 stand near opposite walls). */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;
    private List<Object> events;

    @After
    public void detach() {
        plugin.onDetachedFromEngine(dart.binding);
    }

    private void initWithStage() throws Exception {
        dart = new Dart().attach(plugin);
        events = dart.listen(UCL + "/scan");
        dart.initWithStage("D-102");
    }

    /**
     * Gives the id used for a region's task and its folder name, built with the same extras, mx,
     * that every scan here is started with.
     */
    private static String id(String region) {
        return StationUtils.buildRegionId(JSON.parseObject(region, UnreMeasurementRegion.class), "mx");
    }

    private static String dir(String region) {
        return FileManager.rootDir + "/S-1001/scans/" + id(region);
    }

    /**
     * Answers only the reply's value, so an error reply and a null value both read as null.
     */
    private Object call(String method, Map<String, Object> args) {
        return dart.call(UCL, method, args).value;
    }

    /** Starts a scan of the region and waits for the scan event with the status. */
    private void scan(String region, String status) {
        assertEquals("NO_ERROR", call("startScan", args("region", region, "ruleId", "R-12", "drawId", "D-102", "extras", "mx")));
        waitFor(status);
    }

    private void waitFor(String status) {
        // Only events after those already seen count, so an earlier event with the same status
        // cannot end the wait; after 30 s it gives up silently, then waits 500 ms more.
        int from = events.size();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && !events.subList(from, events.size()).toString().contains("\"status\":\"" + status + "\""); ) {
            Dart.runLooper(100);
        }
        Dart.runLooper(500);
    }

    /** The task as getDeviceState reports it, or null. */
    private JSONObject task(String region) {
        // Looks through getDeviceState's tasks for a currentTaskId equal to the region's id; a
        // task without currentTaskId would throw NullPointerException here.
        for (Object t : JSON.parseObject((String) call("getDeviceState", null)).getJSONArray("tasks")) {
            if (((JSONObject) t).getString("currentTaskId").equals(id(region))) {
                return (JSONObject) t;
            }
        }
        return null;
    }

    private static List<String> walls(JSONObject result) {
        List<String> ids = new ArrayList<>();
        for (Object w : result.getJSONObject("data").getJSONArray("walls")) {
            // Each wall reads drawMapId@id, such as 1@w1, so assertions check both the drawing
            // wall and the scan wall it maps to.
            ids.add(((JSONObject) w).getString("drawMapId") + "@" + ((JSONObject) w).getString("id"));
        }
        return ids;
    }

    @Test
    public void aFinishedManualMatchUpdatesItsMatchAndMatrix() throws Exception {
        initWithStage();
        String region = region("P-63", ",\"opExtra\":\"manual_match\"");
        scan(region, "manual_match");
        JSONObject match = JSON.parseObject((String) call("getMatchData", args("region", region, "extras", "mx")));
        assertEquals("w1", match.getJSONObject("mapping").getString("1"));
        assertEquals(match, JSON.parseObject(FileManager.readFileString(dir(region) + "/match.json")));
        // Remapping draw wall 1 to scan wall w2 answers the new match and rewrites match.json with
        // exactly that text; an unknown scan wall w9, or no drawWallId at all, answers null.
        Map<String, Object> wall = args("region", region, "drawWallId", "1", "scanWallId", "w2", "extras", "mx", "oldIds", "[\"o1\"]");
        String mapped = (String) call("updateScanMatchWallMapping", wall);
        assertEquals("w2", JSON.parseObject(mapped).getJSONObject("mapping").getString("1"));
        assertEquals(mapped, FileManager.readFileString(dir(region) + "/match.json"));
        wall.put("scanWallId", "w9");
        assertNull(call("updateScanMatchWallMapping", wall));
        wall.remove("drawWallId");
        assertNull(call("updateScanMatchWallMapping", wall));

        // finishMatch comes first, so the cancelMatch after it does not undo the match: the task
        // stays analyzing and later finishes.
        assertEquals(true, call("finishMatch", args("region", region, "extras", "mx")));
        call("cancelMatch", args("region", region, "extras", "mx"));
        assertEquals("analyzing", task(region).getString("state"));
        waitFor("finished");
        assertTrue(events.get(events.size() - 1).toString().contains("\"status\":\"finished\""));

        Map<String, Object> matrix = args("region", region, "newMatrix", "[1,0,100,0,1,0,0,0,1]", "extras", "mx");
        // The reply's unreTaskId is the region id plus a suffix after _, while result.json keeps
        // the plain id; with this matrix the stored second wall reads [[100,0],[5300,0]], and file
        // paths point into the region's folder.
        JSONObject moved = JSON.parseObject((String) call("updateScanMatchMatrix", matrix));
        assertTrue(moved.getString("unreTaskId").startsWith(id(region) + "_"));
        JSONObject stored = JSON.parseObject(FileManager.readFileString(dir(region) + "/result.json"));
        assertEquals(id(region), stored.getString("unreTaskId"));
        assertEquals("[[100,0],[5300,0]]", stored.getJSONObject("data").getJSONArray("walls").getJSONObject(1).getString("wallCadCoordinate"));
        assertTrue(stored.getJSONArray("files").getJSONObject(0).getString("path").startsWith(dir(region)));
        matrix.put("newMatrix", "[1,0]");
        // A matrix of two entries answers null.
        assertNull(call("updateScanMatchMatrix", matrix));
        assertEquals(true, call("reportFinish", args("region", region, "extras", "mx")));
    }

    @Test
    public void aCancelledMatchLeavesTheStateAndEndsInMatchErrors() throws Exception {
        initWithStage();
        String region = region("P-3", ",\"opExtra\":\"manual_match\"");
        scan(region, "manual_match");
        // Cancelling first makes the later finishMatch too late: the task drops out of
        // getDeviceState, and the stream then reports failed with MATCH_FAIL.
        assertEquals(true, call("cancelMatch", args("region", region, "extras", "mx")));
        assertEquals(true, call("finishMatch", args("region", region, "extras", "mx")));
        assertNull(task(region));
        waitFor("failed");
        assertTrue(events.get(events.size() - 1).toString().contains("\"data\":\"MATCH_FAIL\""));
        assertNull(call("updateScanMatchMatrix", args("region", region, "newMatrix", "[1,0,0,0,1,0,0,0,1]", "extras", "mx")));
        // Once the scan has failed, the task shows up again with error MANUAL_MATCH_ERROR, and a
        // matrix update on it answers null.
        assertEquals("MANUAL_MATCH_ERROR", task(region).getString("error"));
        // P-69 was never scanned, so there is no match data to answer.
        assertNull(call("getMatchData", args("region", region("P-69", ""), "extras", "mx")));
        Map<String, Object> report = args("region", region, "extras", "mx");
        report.put("isSuccess", false);
        // The failed report only closes the task; its reply is not checked.
        call("reportFinish", report);
    }

    @Test
    public void stationsCombineIntoOneResultOrKeepTheirBestWallsOnConcrete() throws Exception {
        initWithStage();
        String a = region("P-61", ""), b = region("P-62", "");
        // Both stations must be finished and reported before multiStationCombine can use them.
        scan(a, "finished");
        assertEquals(true, call("reportFinish", args("region", a, "extras", "mx")));
        scan(b, "finished");
        assertEquals(true, call("reportFinish", args("region", b, "extras", "mx")));
        String regions = "[" + a + "," + b + "]", extras = "[\"mx\",\"mx\"]";

        // For plaster the two results merge into one stored in a folder named by both ids joined
        // with _: walls 1 and 4 come from a, walls 2 and 3 from b, and there is one ceiling; the
        // answered id is the stored one plus a suffix.
        JSONArray merged = JSON.parseArray((String) call("multiStationCombine", args("regions", regions, "extras", extras, "drawType", "plaster")));
        JSONObject stored = JSON.parseObject(FileManager.readFileString(dir(a) + "_" + id(b) + "/result.json"));
        assertTrue(merged.getJSONObject(0).getString("unreTaskId").startsWith(stored.getString("unreTaskId") + "_"));
        assertEquals("[1@" + id(a) + "_w1, 2@" + id(b) + "_w2, 3@" + id(b) + "_w3, 4@" + id(a) + "_w4]", walls(stored).toString());
        assertEquals(1, stored.getJSONObject("data").getJSONArray("ceiling").size());

        // For concrete the stations stay separate and each keeps its own walls: a gets 1 and 4 and
        // no ceiling, b gets 2 and 3 and the ceiling. a's result.json is rewritten, while
        // result_bak.json still holds all five of its walls.
        JSONArray changed = JSON.parseArray((String) call("multiStationCombine", args("regions", regions, "extras", extras, "drawType", "concrete")));
        assertEquals("[1@w1, 4@w4]", walls(changed.getJSONObject(0)).toString());
        assertEquals("[2@w2, 3@w3]", walls(changed.getJSONObject(1)).toString());
        assertEquals(0, changed.getJSONObject(0).getJSONObject("data").getJSONArray("ceiling").size());
        assertEquals(1, changed.getJSONObject(1).getJSONObject("data").getJSONArray("ceiling").size());
        assertEquals("[1@w1, 4@w4]", walls(JSON.parseObject(FileManager.readFileString(dir(a) + "/result.json"))).toString());
        assertEquals(5, JSON.parseObject(FileManager.readFileString(dir(a) + "/result_bak.json")).getJSONObject("data").getJSONArray("walls").size());

        // A single region on plaster answers its own result, its id suffixed, and leaves
        // mesh_levelness0.jpg in place.
        JSONArray single = JSON.parseArray((String) call("multiStationCombine", args("regions", "[" + a + "]", "extras", "[\"mx\"]", "drawType", "plaster")));
        assertTrue(single.getJSONObject(0).getString("unreTaskId").startsWith(
                JSON.parseObject(FileManager.readFileString(dir(a) + "/result.json")).getString("unreTaskId") + "_"));
        assertTrue(new File(dir(a) + "/mesh_levelness0.jpg").exists());

        // Unequal counts of regions and extras, an unscanned region, or a missing drawType each
        // answer null.
        assertNull(call("multiStationCombine", args("regions", regions, "extras", "[\"mx\"]", "drawType", "concrete")));
        assertNull(call("multiStationCombine", args("regions", "[" + a + "," + region("P-69", "") + "]", "extras", extras, "drawType", "plaster")));
        assertNull(call("multiStationCombine", args("regions", regions, "extras", extras)));
    }
}
