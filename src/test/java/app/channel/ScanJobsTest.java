package app.channel;

import static app.Dart.UCL;
import static app.Dart.args;
import static app.Dart.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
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

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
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
        dart.init().download("D-101");
    }

    private static Map<String, Object> scanArgs(String region) {
        return args("region", region, "ruleId", "R-11", "drawId", "D-101", "extras", "ex");
    }

    @Test
    public void aScanRunsToFinishedAndItsResultIsStored() throws Exception {
        initWithStage();
        String region = region("P-1", "");
        JSONObject last = JSON.parseObject((String) dart.scan(events, scanArgs(region)));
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
        String dir = FileManager.rootDir + "/S-1001/scans/" + id;
        assertEquals(id, JSON.parseObject(FileManager.readFileString(dir + "/result.json")).getString("unreTaskId"));
        assertTrue(new File(dir + "/mesh_levelness0.jpg").exists());
        assertTrue(new File(dir + "/step_env.txt").exists());
        assertEquals(true, dart.call(UCL, "reportFinish", args("region", region, "extras", "ex")).value);
    }

    @Test
    public void aDirtyScanFailsWithDirtyError() throws Exception {
        initWithStage();
        JSONObject last = JSON.parseObject((String) dart.scan(events, scanArgs(region("P-2", ",\"opExtra\":\"fail:dirty\""))));
        assertEquals("failed", last.getString("status"));
        assertEquals("DIRTY_ERROR", last.getString("data"));
    }
}
