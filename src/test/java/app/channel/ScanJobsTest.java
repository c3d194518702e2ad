package app.channel;

import static app.Dart.UCL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.cloud.download.DrawerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.Dart;
import app.aliyun.StationUtils;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;

    @After
    public void detach() {
        plugin.onDetachedFromEngine(dart.binding);
    }

    /** Scratch stage until the download lands: a drawing and a rule set, as DownLoader stores them. */
    private List<Object> initWithStage() throws Exception {
        dart = new Dart().attach(plugin);
        List<Object> events = dart.listen(UCL + "/scan");
        dart.init();
        String path = FileManager.rootDir + "/S1/draw/D1.json";
        new File(path).getParentFile().mkdirs();
        FileManager.writeFile("{\"ricent\":{\"auto_plan_point\":[{\"id\":\"P1\",\"room\":\"R1\",\"x\":1000,\"y\":1500},"
                + "{\"id\":\"P2\",\"room\":\"R1\"}],\"room\":[{\"id\":\"R1\",\"name\":\"Living\"}]}}", path);
        DrawerInfo info = new DrawerInfo();
        info.draw_id = "D1";
        info.doc_path = path;
        DbUtils.insertDrawInfo(info);
        DbUtils.updateDrawInfo(info);
        AppConfig.businessConfig.shockWarningThreshold = "2";
        DbUtils.writeDb.execSQL("delete from ruler_info where ruleId = 'R1'");
        DbUtils.writeDb.execSQL("insert into ruler_info(ruleId,rule_key,rule_value) values ('R1','RicentDrawType','plaster')");
        return events;
    }

    private JSONObject scan(List<Object> events, String region) {
        Map<String, Object> args = new HashMap<>();
        args.put("region", region);
        args.put("ruleId", "R1");
        args.put("drawId", "D1");
        args.put("extras", "ex");
        assertEquals("NO_ERROR", dart.call(UCL, "startScan", args).value);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            Dart.runLooper(200);
            JSONObject last = events.isEmpty() ? null : JSON.parseObject((String) events.get(events.size() - 1));
            if (last != null && last.getString("data") != null) {
                return last;
            }
        }
        throw new AssertionError("no finish: " + events);
    }

    @Test
    public void aScanRunsToFinishedAndItsResultIsStored() throws Exception {
        List<Object> events = initWithStage();
        String region = "{\"projectId\":\"PR\",\"stageId\":\"S1\",\"buildingId\":\"B\",\"floorId\":\"F\",\"suiteId\":\"U\",\"pointId\":\"P1\"}";
        JSONObject last = scan(events, region);
        List<String> states = new ArrayList<>();
        for (Object e : events) {
            JSONObject event = JSON.parseObject((String) e);
            states.add(event.getString("status") + " " + event.getIntValue("progress"));
        }
        assertEquals("[pending 0, scanning 35, analyzing 80, sync 90, sync 91]", states.subList(0, 5).toString());
        assertEquals("finished 100", states.get(states.size() - 1));
        assertEquals("ex", last.getString("extras"));
        String id = StationUtils.buildRegionId(JSON.parseObject(region, UnreMeasurementRegion.class), "ex");
        JSONObject result = JSON.parseObject(last.getString("data"));
        assertTrue(result.getString("unreTaskId").startsWith(id + "_"));
        String dir = FileManager.rootDir + "/S1/scans/" + id;
        assertEquals(id, JSON.parseObject(FileManager.readFileString(dir + "/result.json")).getString("unreTaskId"));
        assertTrue(new File(dir + "/mesh_levelness0.jpg").exists());
        assertTrue(new File(dir + "/step_env.txt").exists());
        Map<String, Object> args = new HashMap<>();
        args.put("region", region);
        args.put("extras", "ex");
        assertEquals(true, dart.call(UCL, "reportFinish", args).value);
    }

    @Test
    public void aDirtyScanFailsWithDirtyError() throws Exception {
        List<Object> events = initWithStage();
        JSONObject last = scan(events, "{\"projectId\":\"PR\",\"stageId\":\"S1\",\"buildingId\":\"B\",\"floorId\":\"F\",\"suiteId\":\"U\",\"pointId\":\"P2\",\"opExtra\":\"fail:dirty\"}");
        assertEquals("failed", last.getString("status"));
        assertEquals("DIRTY_ERROR", last.getString("data"));
    }
}
