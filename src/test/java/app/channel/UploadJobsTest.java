/*
 * Tests the channel's upload, collect and log-upload methods by calling Ucl360Plugin through the
 * Dart harness and checking what the DEVICE and CLOUD endpoints recorded afterwards, such as OSS
 * objects, posted results, issues and BIM stages. Tests run in name order, and init scans point
 * U-1 only once per class, guarded by the static scanned flag. The device keeps that scan's task
 * files, so keptTasksUploadOnceTheCloudAnswers uploads them and
 * taskFilesAreCollectedZippedAndReported collects them. Tests may stop DEVICE, CLOUD or OSS
 * partway through, so detach restarts them after every test and resets the rescan flag.
 */
package app.channel;

import static app.Dart.CLOUD;
import static app.Dart.DEVICE;
import static app.Dart.UCL;
import static app.Dart.args;
import static app.Dart.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.UnreUtils;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.Dart;
import app.aliyun.StationUtils;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;

/** The first test (by name) scans point U-1; the device keeps that task's files for the later ones. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadJobsTest {
    /**
     * REGION is the region JSON for point U-1. ID is the region id that StationUtils derives from
     * it with extras "ex". ID names the scan folder, and it is the unreId that the upload events
     * carry.
     */
    private static final String REGION = region("U-1", "");
    private static final String ID = StationUtils.buildRegionId(JSON.parseObject(REGION, UnreMeasurementRegion.class), "ex");
    /**
     * This is static because JUnit builds a new instance for each test method, so an instance
     * field would lose the flag between tests.
     */
    private static boolean scanned;
    private final Ucl360Plugin plugin = new Ucl360Plugin();
    private Dart dart;
    private List<Object> events;

    /**
     * Runs after every test, including failed ones. Without it, a test that stopped DEVICE or
     * CLOUD, or turned on uploadRescanFiles, would pass that state to the tests that follow.
     */
    @After
    public void detach() throws Exception {
        plugin.onDetachedFromEngine(dart.binding);
        AppConfig.businessConfig.uploadRescanFiles = false;
        DEVICE.start();
        CLOUD.start();
    }

    /**
     * Every test needs a freshly attached plugin with drawing D-101 downloaded. The scan and
     * reportFinish run only for the first test that gets here.
     */
    private void init() throws Exception {
        dart = new Dart().attach(plugin);
        // Listening starts before any call, so the list catches every upload event from this test
        // onward.
        events = dart.listen(UCL + "/upload");
        dart.init().download("D-101");
        if (!scanned) {
            dart.call(UCL, "cleanDevice", null); // others' unreported tasks would refuse the scan (TOO_MUCH_TASKS)
            Dart.runLooper(3500); // until the SDK's poll sees the device empty
            // last is the final event on the scan channel. The assertion below accepts only a
            // finished status.
            Object last = dart.scan(dart.listen(UCL + "/scan"), args("region", REGION, "ruleId", "R-11", "drawId", "D-101", "extras", "ex"));
            assertTrue(String.valueOf(last), String.valueOf(last).contains("\"status\":\"finished\""));
            assertEquals(true, dart.call(UCL, "reportFinish", args("region", REGION, "extras", "ex")).value);
            // The flag is set only after both assertions pass, so a scan that failed is tried
            // again by the next test's init.
            scanned = true;
        }
    }

    /** Starts an upload (a second one while it runs answers false) and answers its last event once it finished. */
    private Object upload(boolean whileRunning) {
        // Cleared so that both the loop's check and the returned last element see only this pass's
        // events.
        events.clear();
        assertEquals(true, dart.call(UCL, "upload", null).value);
        if (whileRunning) {
            // A second upload started while the first one is still running must be refused.
            assertEquals(false, dart.call(UCL, "upload", null).value);
        }
        // Runs the main looper in 50 ms steps until an event carries isRetry true, which marks the
        // end of a pass, or contains "error:", which is the failure event. The loop also stops
        // after 60 s. On a timeout it returns whatever event came last, so the caller's assertion
        // fails and shows that event.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && !events.toString().contains("\"isRetry\":true") && !events.toString().contains("error:"); ) {
            Dart.runLooper(50);
        }
        // If no event arrived at all, this throws IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    /**
     * The tests show how customerPaths is read: null and a JSON array of paths answer true, "{}"
     * answers false, and "[]" answers false while DEVICE is stopped.
     */
    private Object collect(String customerPaths) {
        return dart.call(UCL, "collectTaskInfomations", args("region", REGION, "extras", "ex", "customerPaths", customerPaths)).value;
    }

    /** The entry names of an OSS object that is a zip. */
    private static List<String> entries(String key) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(CLOUD.oss.objects.get(key)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void keptTasksUploadOnceTheCloudAnswers() throws Exception {
        init();
        // The scan folder of the kept task. Its existence shows the task is still kept on the
        // device.
        String dir = FileManager.rootDir + "/S-1001/scans/" + ID;
        // This feature is checked later in the stage's features on the BIM side.
        dart.call(UCL, "addFeature", args("stageId", "S-1001", "taskId", "T-11", "pointId", "U-1", "feature", "door-right"));
        // The folder this collect leaves in cacheDir is later reported as an issue and removed by
        // the successful pass.
        assertEquals(true, collect(null));
        // a kept task whose step_env.txt is empty is still tried
        UnreMeasurementRegion bare = JSON.parseObject(region("U-2", ""), UnreMeasurementRegion.class);
        bare.unreId = "T-bare";
        DbUtils.insertRegion(bare);
        new File(FileManager.rootDir + "/S-1001/scans/T-bare").mkdirs();
        FileManager.writeFile("", FileManager.rootDir + "/S-1001/scans/T-bare/step_env.txt");
        CLOUD.stop();
        // coded with the number of failed tasks: each reported one (other classes' kept tasks too)
        Object failed = upload(true);
        // Every event except the last reports one failed task, and the last is "error:" plus their
        // count, so the count equals events.size() - 1. For example, if only ID and T-bare fail,
        // the events are the two task reports followed by "error:2".
        assertEquals("error:" + (events.size() - 1), failed);
        // A failed task keeps its scan folder.
        assertTrue(events.toString().contains(ID) && events.toString().contains("T-bare") && new File(dir).exists());
        // Only the database row of T-bare is removed. Its folder stays, but the later passes no
        // longer list it as a task.
        DbUtils.deleteRegionsByUnreId("T-bare");
        CLOUD.start();
        // With this flag set, the upload also sends the rescan files to OSS. With OSS stopped
        // below, the upload fails even though CLOUD answers.
        AppConfig.businessConfig.uploadRescanFiles = true;
        // the rescan files can't reach OSS: after four tries the task fails and stays
        CLOUD.oss.stop();
        failed = upload(false);
        assertEquals("error:" + (events.size() - 1), failed);
        assertTrue(new File(dir).exists());
        CLOUD.oss.start();
        // a process-exception folder with a broken region.json stays, and the pass still ends
        File broken = new File(FileManager.cacheDir, "T-broken");
        broken.mkdirs();
        FileManager.writeFile("{", broken + "/region.json");
        // The closing event of a pass has zero counts even when tasks went up during it. Progress
        // for each task comes in the earlier events.
        String finish = "{\"isRetry\":true,\"all\":0,\"failCount\":0,\"completeSize\":0,\"isSuccess\":true}";
        assertEquals(finish, upload(false));
        // events.get(0) is the progress event for task ID. It shows not retrying, no failures,
        // success, and 1 complete of 1.
        JSONObject task = JSON.parseObject((String) events.get(0));
        assertEquals("false 0 true 1 1 " + ID, task.get("isRetry") + " " + task.get("failCount") + " " + task.get("isSuccess") + " "
                + task.get("completeSize") + " " + task.get("all") + " " + JSON.parseObject(task.getString("region")).get("unreId"));
        // The newest result posted to CLOUD is for U-1. The file_url of its first file, placed
        // under the bucket prefix "unre-ucl360-services/", must name a stored OSS object.
        JSONObject result = CLOUD.results.get(CLOUD.results.size() - 1);
        assertEquals("U-1", result.getString("pointId"));
        String zip = result.getJSONArray("files").getJSONObject(0).getString("file_url");
        assertTrue(CLOUD.oss.objects.containsKey("unre-ucl360-services/" + zip));
        // The BIM side must record the measured task under "S-1001/" + ID, list it among the
        // stage's tasks, and keep the feature added earlier.
        assertTrue(CLOUD.bim.measured.containsKey("S-1001/" + ID));
        assertTrue(CLOUD.bim.stages.getJSONObject("S-1001").getJSONObject("tasks").containsKey(ID));
        assertTrue(CLOUD.bim.stages.getJSONObject("S-1001").getString("features").contains("door-right"));
        // The folder from collect(null) went up as an issue with the fixed process-exception
        // description.
        assertEquals("流程异常[自动上传]", CLOUD.issues.get(CLOUD.issues.size() - 1).getString("abnormal_describe"));
        // Only T-broken is left in cacheDir: the reported folder was deleted, and the broken one
        // stayed.
        assertEquals("[T-broken]", Arrays.toString(new File(FileManager.cacheDir).list()));
        FileManager.deleteDir(broken);
        // After the successful pass, the kept task's scan folder is gone.
        assertFalse(new File(dir).exists());
        // With nothing left to upload, a pass sends only its closing event.
        assertEquals(finish, upload(false));
        assertEquals(1, events.size());
    }

    @Test
    public void logsUploadToOss() throws Exception {
        // No init here, so this test neither needs nor waits for the scan.
        dart = new Dart().attach(plugin).init();
        int before = CLOUD.oss.objects.size();
        assertTrue(UnreUtils.uploadLogs(RuntimeEnvironment.getApplication()));
        assertEquals(before + 1, CLOUD.oss.objects.size());
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        // Takes the first stored key under the logs prefix. Inside that zip, the log file is named
        // with the yyyy_MM_dd date.
        String key = CLOUD.oss.objects.keySet().stream().filter(k -> k.startsWith("unre-ucl360-services/issues/ricent/sunac/logs/")).findFirst().get();
        assertTrue(entries(key).contains("logs/" + today + ".txt"));
    }

    @Test
    public void taskFilesAreCollectedZippedAndReported() throws Exception {
        init();
        // "{}" is not a JSON array, and the collect answers false.
        assertEquals(false, collect("{}"));
        String photo = FileManager.rootDir + "/photo.txt";
        FileManager.writeFile("photo", photo);
        assertEquals(true, collect("[\"" + photo + "\"]"));
        // Under name order, cacheDir is empty here, because keptTasksUploadOnceTheCloudAnswers
        // removed its folders. The only folder is therefore the one this collect made.
        File folder = new File(FileManager.cacheDir).listFiles()[0];
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The collected folder holds the scan outputs, the mesh images, the customer files under
        // customer/, and a device zip named with the serial and a yyyyMMdd date. It also holds a
        // log file named with a yyyy_MM_dd date, so two date patterns are in use.
        for (String name : new String[]{ID + ".ptsen", "dire.txt", "temperature.json", "mesh_w1.jpg", "mesh_w1_raw.jpg",
                "meshes_bump/bump_mapw1.jpg", "customer/photo.txt", DEVICE.serial + "_" + today + ".zip",
                new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        // Saved so the issue this call adds is found at this index.
        int issues = CLOUD.issues.size();
        assertEquals(true, dart.call(UCL, "uploadTaskInfomations", args("region", REGION, "extras", "ex", "appVersion", "2.0.1",
                "drawId", "D-101", "describe", "walls missing", "person", "tester")).value);
        JSONObject issue = CLOUD.issues.get(issues);
        // The issue fields carry the call's arguments, plus the software version reported by
        // DEVICE.
        assertEquals("walls missing tester D-101 2.0.1 " + DEVICE.version, issue.get("abnormal_describe") + " " + issue.get("upload_person")
                + " " + issue.get("drawing_id") + " " + issue.get("app_version") + " " + issue.get("device_software_version"));
        // Turns point_cloud_url into an OSS key by replacing the debug download URL prefix with
        // the bucket prefix.
        String key = issue.getString("point_cloud_url").replace(StationUtils.buildDebugDownloadUrl(""), "unre-ucl360-services/");
        assertTrue(entries(key).contains(folder.getName() + "/customer/photo.txt"));
        // The uploaded folder is deleted, so a second upload finds nothing and answers false.
        assertFalse(folder.exists());
        assertEquals(false, dart.call(UCL, "uploadTaskInfomations", args("region", REGION, "extras", "ex")).value);
        // With DEVICE stopped, collect fails even for an empty path list. The @After method
        // restarts DEVICE.
        DEVICE.stop();
        assertEquals(false, collect("[]"));
    }
}
