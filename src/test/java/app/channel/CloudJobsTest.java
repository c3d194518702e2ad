/*
 * Tests the download path of Ucl360Plugin against CLOUD. A stage download stores rules, drawings,
 * tags and rescans on the phone, and clean removes them by type. Each failing step ends the
 * download stream with its own error code, and FileManager unzips an archive that has no folder
 * entries. Each download test attaches one plugin, subscribes to the download stream before init
 * and cleans all earlier downloads. detach then restores CLOUD's secret and restarts it, because
 * tests stop parts of it or change it.
 */
package app.channel;

import static app.Dart.CLOUD;
import static app.Dart.UCL;
import static app.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.Dart;
import app.config.AppConfig;
import app.file.FileManager;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;
    private List<Object> events;

    @After
    public void detach() throws Exception {
        // dart stays null in the zip test, which never attaches the plugin.
        if (dart != null) {
            plugin.onDetachedFromEngine(dart.binding);
        }
        CLOUD.appSecret = "test-secret";
        CLOUD.start();
    }

    private void init() throws Exception {
        dart = new Dart().attach(plugin);
        events = dart.listen(UCL + "/download");
        dart.init().call(UCL, "clean", args("cleanType", "all")); // what other tests downloaded goes
    }

    private Object download(String drawIds) {
        // Clearing the shared list lets end() see only this download's events; the value answered
        // is the call's own boolean reply, separate from the stream.
        events.clear();
        return dart.call(UCL, "download", args("projectId", "S-1001", "regionId", "S-1001", "drawIds", drawIds)).value;
    }

    /** The download's last event, once it ended. */
    private Object end() {
        // Up to 1000 rounds of 20 ms wait for the final progress or an error; the last event is
        // then answered whatever it is, and an empty list throws IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && !events.contains("{\"progress\":100}") && !events.toString().contains("error:"); i++) {
            Dart.runLooper(20);
        }
        Dart.runLooper(100);
        return events.get(events.size() - 1);
    }

    @Test
    public void downloadStoresTheStageForTheRuleDrawingAndCleanJobs() throws Exception {
        init();
        // Without drawIds download answers false; the first download with one answers true, and a
        // repeat before end() answers false.
        assertEquals(false, dart.call(UCL, "download", args("projectId", "S-1001", "regionId", "S-1001")).value);
        assertEquals(true, download("D-101"));
        assertEquals(false, download("D-101"));
        assertEquals("{\"progress\":100}", end());
        assertEquals("[{\"drawType\":\"plaster\",\"ruleId\":\"R-11\",\"ruleName\":\"Plastering\",\"stageMapping\":\"S03\"},"
                        + "{\"drawType\":\"concrete\",\"ruleId\":\"R-12\",\"ruleName\":\"Concrete\",\"stageMapping\":\"S01\"}]",
                dart.call(UCL, "getAvailableMeasurementRules", args("projectId", "S-1001")).value);
        assertEquals("[{\"rule_key\":\"RicentDrawType\",\"rule_value\":\"concrete\"},{\"rule_key\":\"RicentStageMapping\",\"rule_value\":\"S01\"}]",
                dart.call(UCL, "getRulers", args("ruleId", "R-12")).value);
        assertEquals(6000, JSON.parseObject((String) dart.call(UCL, "getBoundingBox", args("drawId", "D-101")).value).getIntValue("maxY"));
        assertNull(dart.call(UCL, "getBoundingBox", args("drawId", "D-102")).value);
        assertEquals(CLOUD.bim.url(), AppConfig.businessConfig.BIMUrl);
        assertTrue(FileManager.readFileString(FileManager.rootDir + "/S-1001/rescans/T-9.old").contains("R-1"));
        // a feature added on the phone goes to BIM before the stage's features come back
        dart.call(UCL, "addFeature", args("stageId", "S-1001", "taskId", "T-10", "pointId", "P-2", "feature", "window-right"));
        download("D-101");
        assertEquals("{\"progress\":100}", end());
        String tags = FileManager.readFileString(FileManager.rootDir + "/S-1001/tags.json");
        assertTrue(tags, tags.contains("door-left") && tags.contains("window-right"));

        // Without a stageId, business cleaning answers false, and device cleaning answers false
        // even with one; business and all with the stage answer true, after which no rules or
        // bounding box remain.
        assertEquals(false, dart.call(UCL, "clean", args("cleanType", "business")).value);
        assertEquals(false, dart.call(UCL, "clean", args("cleanType", "device", "stageId", "S-1001")).value);
        assertEquals(true, dart.call(UCL, "clean", args("cleanType", "business", "stageId", "S-1001")).value);
        assertEquals(true, dart.call(UCL, "clean", args("cleanType", "all", "stageId", "S-1001")).value);
        assertEquals("[]", dart.call(UCL, "getAvailableMeasurementRules", args("projectId", "S-1001")).value);
        assertNull(dart.call(UCL, "getBoundingBox", args("drawId", "D-101")).value);
        assertEquals(true, dart.call(UCL, "clean", args("cleanType", "all")).value);
        assertEquals("[]", dart.call(UCL, "getRulers", args("ruleId", "R-12")).value);
    }

    @Test
    public void eachFailingStepEndsTheDownloadWithItsCode() throws Exception {
        init();
        // Each step breaks one more thing and expects its code: cleared OSS objects give 1001,
        // then draw id none gives 1005; after a restart, a stopped BIM gives 1006, and finally a
        // wrong app secret gives 1004.
        CLOUD.oss.objects.clear();
        download("D-102");
        assertEquals("error:1001", end());
        download("none");
        assertEquals("error:1005", end());
        CLOUD.start();
        CLOUD.bim.stop();
        download("none");
        assertEquals("error:1006", end());
        CLOUD.appSecret = "other-secret";
        download("none");
        assertEquals("error:1004", end());
    }

    @Test
    public void anArchiveWithoutFolderEntriesUnzipsIntoItsFolders() throws Exception {
        // The archive is built under the app's files dir from plans/D-1.json with zipFiles;
        // unzipping must create the plans folder itself and yields exactly one file.
        File plans = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zip-in/plans");
        plans.mkdirs();
        FileManager.writeFile("plan", plans + "/D-1.json");
        File zip = new File(plans.getParentFile(), "plans.zip");
        FileManager.zipFiles(Collections.singletonList(plans), zip);
        File out = new File(plans.getParentFile(), "out");
        assertEquals(1, FileManager.unzipFile(zip, out, null).size());
        assertEquals("plan", FileManager.readFileString(out + "/plans/D-1.json"));
    }
}
