/*
 * Exposes a static facade that a host app calls to initialise the SDK, run scans on a device, talk
 * to a scanning server and manage per-stage result files and SQLite records. init must run first:
 * it sets the FileManager directories, logging, AppConfig endpoints and credentials, opens the
 * database and creates the shared device, downloader, uploader and hardware monitor that many
 * methods null-check. Scan tasks arrive as a region JSON plus an extras string, and
 * StationUtils.buildRegionId turns them into an unreId. That id keys the folder
 * rootDir/stageId/scans/unreId and the shared ValueCache and UnreTools.matchStates maps.
 */
package com.lorratro.lib.api;

import app.cloud.request.ScanApiClient;
import app.config.AppConfig;
import app.database.DbUtils;
import app.database.SqliteHelper;
import app.file.FileManager;
import app.geometry.ValueEntry;
import app.hardware.HardwareStatusMonitor;
import app.hardware.bluetooth.BluetoothUtils;
import app.hardware.bluetooth.MileseeySdk;
import app.logging.AcceptAllInterceptor;
import app.logging.TimestampLogFormatter;
import app.logging.UclLog;
import app.unre.scan.UnreDeviceScanner;
import app.state.ValueCache;
import app.aliyun.StationUtils;
import app.tasks.CancelMatchTask;
import app.tasks.CleanDeviceTask;
import app.tasks.DeviceStateTask;
import app.tasks.FinishMatchTask;
import app.tasks.ReportFinishTask;
import app.tasks.TaskExecutor;
import app.tasks.UnreTools;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.FileUtils;
import com.lorratro.lib.api.callback.BuletoothDataListener;
import com.lorratro.lib.api.callback.DeviceHardwareStatusListener;
import com.lorratro.lib.api.callback.OnDownLoadListener;
import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.callback.OnUpLoaderListener;
import com.lorratro.lib.api.common.FeatureData;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;
import com.lorratro.lib.api.common.UnreDeviceState;
import com.lorratro.lib.api.common.UnreException;
import com.lorratro.lib.api.common.UnreFeature;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.UnreMeasurementRule;
import com.lorratro.lib.api.common.UnreMeasurementRules;
import com.lorratro.lib.api.common.UpgradeInfo;
import com.lorratro.lib.api.common.outdata.MeasuerObject;
import com.lorratro.lib.api.common.outdata.Measurement;
import com.lorratro.lib.api.common.outdata.ScanResult;
import com.lorratro.lib.api.scan.UnreDevice;
import com.lorratro.lib.cloud.DownLoader;
import com.lorratro.lib.cloud.UpLoader;
import com.lorratro.lib.cloud.download.DrawerInfo;
import com.lorratro.lib.config.BusinessConfig;
import com.lorratro.lib.http.consts.HttpResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.pqpo.librarylog4a.Level;
import me.pqpo.librarylog4a.Log4a;
import me.pqpo.librarylog4a.appender.AndroidAppender;
import me.pqpo.librarylog4a.appender.FileAppender;
import me.pqpo.librarylog4a.logger.AppenderLogger;

/**
 * UCL360 SDK 外部调用入口类
 */
public class UnreUtils {

    private static final String TAG = "UnreUtils";

    /**
     * Created by init on its first run and reused after that; upload returns false while this is
     * still null.
     */
    private static UpLoader upLoader;

    /**
     * Created by init on its first run and reused after that; download returns false while this is
     * still null.
     */
    private static DownLoader downLoader;

    /**
     * Scanning device built by init through createUnreDevice. A null value is how startScan,
     * interrupt, registerScanCallback, inMuteMode, isDeviceWorking and isSupportBlue detect that
     * init has not run yet.
     */
    private static UnreDevice device;

    /**
     * Hardware status monitor shared by the register and unregister listener methods and
     * inMuteMode. Its running flag and pollThread together record whether a poll thread has been
     * started, and both are read and written from these static methods without locking.
     */
    private static HardwareStatusMonitor statusManager;

    /**
     * JSON array of measurement rule objects, each with a rule id, template id, rule_key,
     * rule_value, description and stage_id. Values are strings even when they hold numbers or
     * booleans, e.g. "300" or "false", the same key and value shape that getRulers reads from the
     * ruler_info table.
     */
    private static String DEFAULT_RULER = "[{\"measurement_rule_id\":2047,\"template_id\":127,\"rule_key\":\"CeilingHeightDistanceFromEdge\",\"rule_value\":\"300\",\"rule_desc\":\"净高距离边缘的距离\",\"stage_id\":1},{\"measurement_rule_id\":2064,\"template_id\":127,\"rule_key\":\"CeilingHeightMeasurePosition\",\"rule_value\":\"5\",\"rule_desc\":\"净高下尺尺数\",\"stage_id\":1},{\"measurement_rule_id\":2081,\"template_id\":127,\"rule_key\":\"CeilingLevelnessDistanceFromEdge\",\"rule_value\":\"300\",\"rule_desc\":\"水平度极差距离边缘的距离\",\"stage_id\":1},{\"measurement_rule_id\":2098,\"template_id\":127,\"rule_key\":\"CeilingLevelnessMeasurePosition\",\"rule_value\":\"5\",\"rule_desc\":\"水平度极差下尺尺数，支持9尺和5尺\",\"stage_id\":1},{\"measurement_rule_id\":2115,\"template_id\":127,\"rule_key\":\"EnableCeilingDefectMeasurement\",\"rule_value\":\"false\",\"rule_desc\":\"开启天花板缺陷点检测功能\",\"stage_id\":1},{\"measurement_rule_id\":2132,\"template_id\":127,\"rule_key\":\"EnableGroundDefectMeasurement\",\"rule_value\":\"true\",\"rule_desc\":\"开启地板缺点检测功能\",\"stage_id\":1},{\"measurement_rule_id\":2149,\"template_id\":127,\"rule_key\":\"EnableLevelnessDefect\",\"rule_value\":\"true\",\"rule_desc\":\"是否开启极差等高线功能\",\"stage_id\":1},{\"measurement_rule_id\":2166,\"template_id\":127,\"rule_key\":\"EnableMeasureWindowWallHeight\",\"rule_value\":\"false\",\"rule_desc\":\"是否开启窗边净高功能\",\"stage_id\":1},{\"measurement_rule_id\":2183,\"template_id\":127,\"rule_key\":\"EnableSaveRoomCloudPoint\",\"rule_value\":\"false\",\"rule_desc\":\"是否开启保存点云\",\"stage_id\":1},{\"measurement_rule_id\":2200,\"template_id\":127,\"rule_key\":\"FlatnessLeftRightBoundary\",\"rule_value\":\"300\",\"rule_desc\":\"平整度左右避让\",\"stage_id\":1},{\"measurement_rule_id\":2217,\"template_id\":127,\"rule_key\":\"FlatnessTopBottomBoundary\",\"rule_value\":\"300\",\"rule_desc\":\"平整度上下避让\",\"stage_id\":1},{\"measurement_rule_id\":2234,\"template_id\":127,\"rule_key\":\"GroundFlatnessRulers\",\"rule_value\":\"3\",\"rule_desc\":\"地板平整度尺数,支持3尺和5尺\",\"stage_id\":1},{\"measurement_rule_id\":2251,\"template_id\":127,\"rule_key\":\"RoomDepthWidthDistanceFromGround\",\"rule_value\":\"300\",\"rule_desc\":\"开间进深离地高度\",\"stage_id\":1},{\"measurement_rule_id\":2268,\"template_id\":127,\"rule_key\":\"RoomDepthWidthMeasurePosition\",\"rule_value\":\"2\",\"rule_desc\":\"开间进深5尺和2尺功能\",\"stage_id\":1},{\"measurement_rule_id\":2285,\"template_id\":127,\"rule_key\":\"VerticalityBottomBoundary\",\"rule_value\":\"150\",\"rule_desc\":\"垂直度下避让\",\"stage_id\":1},{\"measurement_rule_id\":2302,\"template_id\":127,\"rule_key\":\"VerticalityLeftRightBoundary\",\"rule_value\":\"300\",\"rule_desc\":\"垂直度左右避让\",\"stage_id\":1},{\"measurement_rule_id\":2319,\"template_id\":127,\"rule_key\":\"VerticalityTopBoundary\",\"rule_value\":\"150\",\"rule_desc\":\"垂直度上避让\",\"stage_id\":1},{\"measurement_rule_id\":2336,\"template_id\":127,\"rule_key\":\"EnableFullWallFlatnessMeasurement\",\"rule_value\":\"false\",\"rule_desc\":\"是否开启全墙面平整度测量功能\",\"stage_id\":1},{\"measurement_rule_id\":2353,\"template_id\":127,\"rule_key\":\"EnableFullWallVerticalityMeasurement\",\"rule_value\":\"false\",\"rule_desc\":\"是否开启全墙面垂直度测量功能\",\"stage_id\":1},{\"measurement_rule_id\":2370,\"template_id\":127,\"rule_key\":\"EnableMeasureSquarenessTwoWall\",\"rule_value\":\"false\",\"rule_desc\":\"是否开启方正度两墙测量\",\"stage_id\":1}]";

    /**
     * 蓝牙相关
     **/
    public static void connectBluetooth(Context context){
        // The Bluetooth SDK must initialise before the device scan screen opens; if initSdk
        // throws, the error is logged and the method returns without starting any activity.
        try {
            BluetoothUtils.initSdk(context);
        }catch (Exception e){
            UclLog.info(TAG,"[connectBluetooth] exception:"+e.getMessage());
            return;
        }
        Intent intent = new Intent(context, com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the caller passes an application
        // context or another context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void disconnectBluetooth(Context context){
        try {
            // Exceptions from disconnect are only logged, so a failed or repeated disconnect does
            // not reach the host app.
            MileseeySdk.SingletonHolder.instance.disconnect();
        }catch (Exception e){
            UclLog.info(TAG,"[disconnectBluetooth] exception:"+e.getMessage());
        }
    }

    /**
     * Stores the callback straight on the Bluetooth SDK singleton, replacing any earlier listener.
     * It returns true in every case and does not check whether init or connectBluetooth has run.
     */
    public static boolean registBluetoothListener(BuletoothDataListener callBack){
        UclLog.info(TAG,"[registBluetoothListener] start");
        MileseeySdk sdk = MileseeySdk.SingletonHolder.instance;
        UclLog.info("MileseeyBTSDK","setmGetDataCallBack");
        sdk.dataListener = callBack;
        return true;
    }

    public static boolean isSupportBlue(){
        String message;
        boolean res = false;
        // A null device means init has not run, so the Bluetooth query is skipped and false is
        // returned.
        if(device == null){
            message = "[isSupportBlue] SDK NOT INIT";
        }else {
            try {
                // Any exception from the SDK is logged and leaves res at false, so callers cannot
                // tell an error from a device without BLE support.
                res = MileseeySdk.SingletonHolder.instance.isSupportBle();
            }catch (Exception e){
                UclLog.error(TAG,"[isSupportBlue] exception:"+e.getMessage());
            }
            message = "[isSupportBlue] res = "+res;
        }
        UclLog.info(TAG,message);
        return res;
    }

    /**
     * 获取仪器状态
     * */
    public static boolean isDeviceWorking(){
        if(device == null){
            return false;
        }
        // Before init there is no device, which is reported as not working rather than as an
        // error.
        return device.isDeviceWorking();
    }

    /**
     * 获取UNRE版本
     */
    public static String getVersion() {
        // The version is a literal; init logs the same text, so both places must change together.
        UclLog.info(TAG, "[getVersion] version:" + "1.12.29");
        return "1.12.29";
    }

    /**
     * Records a manual feature for a point in the stage's tags.json: the file is read, the entry
     * for the point id is created or overwritten, the database is told about the stage and the
     * whole file is written back. Needs rootDir from init.
     */
    public static void addFeature(String stageId,String taskId,String id,String feature){
        UclLog.info(TAG,"[addFeature] stageId"+stageId);
        UclLog.info(TAG,"[addFeature] pointId"+id);
        UclLog.info(TAG,"[addFeature] feature"+feature);
        UclLog.info(TAG,"[addFeature] taskId"+taskId);
        String path = FileManager.rootDir+"/"+stageId+"/tags.json";
        UclLog.info("UnreTools","[addFeature] path:"+path);
        String content = FileManager.readFileString(path);
        FeatureData dataObject = new FeatureData();
        // A missing file, or one that fails to parse, leaves a fresh FeatureData, so the write
        // below replaces whatever the old file held with only this one feature.
        if(content != null){
            try {
                dataObject = JSON.parseObject(content,FeatureData.class);
            }catch (Exception e){
                UclLog.error("UnreTools","[addFeature] format error:"+e.getMessage());
            }
        }
        // An existing entry keyed by the point id is updated in place and forced to type manual,
        // keeping its other fields; otherwise a new entry is added. The map therefore holds at
        // most one feature per point id.
        if(dataObject.features.containsKey(id)){
            UclLog.error("UnreTools","[addFeature] feature exist");
            UclLog.error("UnreTools","[addFeature] feature type:"+ "manual");
            dataObject.features.get(id).type = "manual";
            dataObject.features.get(id).feature = feature;
            dataObject.features.get(id).taskId = taskId;
        }else {
            UnreFeature one = new UnreFeature();
            one.id = id;
            one.type = "manual";
            one.feature = feature;
            one.taskId = taskId;
            dataObject.features.put(id,one);
        }
        // DbUtils.updateFeature receives only the stage id; the feature content itself is stored
        // only in the JSON file written next.
        DbUtils.updateFeature(stageId);
        FileManager.writeFile(JSON.toJSONString(dataObject),path);
    }

    /**
     * 通过测点ID 删除所在的墙体或天花板
     * */
    public static String deleteWallData(String path,String id){
        UclLog.info(UnreUtils.TAG, "[deleteWallData] path"+path);
        UclLog.info(UnreUtils.TAG, "[deleteWallData] ID" + id);
        String resultPath = new File(path).getParent() + "/result.json";
        UclLog.info("UnreTools","[deleteWallData] result_path:"+resultPath);
        String content = FileManager.readFileString(resultPath);
        // A missing file or a parse failure returns null and leaves the file untouched.
        if(content == null){
            UclLog.error("UnreTools","[deleteWallData] read file fail");
            return null;
        }
        ScanResult result;
        try {
            result = JSON.parseObject(content,ScanResult.class);
        }catch (Exception e){
            UclLog.error("UnreTools","[deleteWallData] To ScanResult Fail:"+e.getMessage());
            return null;
        }
        List<String> mappingIds = null;
        int wallIndex = -1;
        // The nested loops stop at the first match: walls are checked in list order, and the first
        // wall with any measurement point equal to id is chosen together with its mappingIds.
        for (int i = 0; i < result.data.walls.size(); i++) {
            MeasuerObject wall = result.data.walls.get(i);
            boolean found = false;
            for (int j = 0; j < wall.measurements.size(); j++) {
                Measurement measurement = wall.measurements.get(j);
                for (int k = 0; k < measurement.points.size(); k++) {
                    if (id.equals(measurement.points.get(k).id)) {
                        mappingIds = wall.mappingIds;
                        found = true;
                        wallIndex = i;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        // Ceilings are searched only when no wall matched, so a point id present in both a wall
        // and a ceiling removes just the wall.
        if (wallIndex == -1) {
            UclLog.info("UnreTools", "[deleteWall] not search wall this id");
            int ceilingIndex = -1;
            for (int i = 0; i < result.data.ceiling.size(); i++) {
                MeasuerObject ceiling = result.data.ceiling.get(i);
                boolean found = false;
                for (int j = 0; j < ceiling.measurements.size(); j++) {
                    Measurement measurement = ceiling.measurements.get(j);
                    for (int k = 0; k < measurement.points.size(); k++) {
                        if (id.equals(measurement.points.get(k).id)) {
                            found = true;
                            ceilingIndex = i;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // When neither list holds the id nothing is removed, but the file is still rewritten
            // below and the result is still returned.
            if (ceilingIndex == -1) {
                UclLog.info("UnreTools", "[deleteWall] not search celing this id");
            } else {
                UclLog.info("UnreTools", "[deleteWall] remove index:" + ceilingIndex);
                result.data.ceiling.remove(ceilingIndex);
            }
        } else {
            UclLog.info("UnreTools", "[deleteWall] remove index:" + wallIndex);
            UclLog.info("UnreTools", "[deleteWall] remove mappingIds:" + (mappingIds == null ? "" : JSON.toJSONString(mappingIds)));
            result.data.walls.remove(wallIndex);
            // Each mapping key listed by the removed wall is dropped from result.mapping; keys
            // that are not in the map are skipped.
            if (mappingIds != null && mappingIds.size() > 0) {
                for (String mappingId : mappingIds) {
                    if (result.mapping.containsKey(mappingId)) {
                        result.mapping.remove(mappingId);
                    }
                }
            }
        }
        // The file is written before the id suffixes are added, so only the returned JSON carries
        // ids of the form unreTaskId + "_" + the value from UnreTools.getUniqueId; the written
        // file is unaffected by that step.
        FileManager.writeFile(JSON.toJSONString(result), resultPath);
        result.unreTaskId = result.unreTaskId + "_" + UnreTools.getUniqueId(result.unreTaskId, true);
        result.mergeId = result.mergeId + "_" + UnreTools.getUniqueId(result.mergeId, true);
        return JSON.toJSONString(result);
    }

    public static boolean interrupt() {
        UclLog.info(TAG, "[interrupt]");
        // Returns false only when init has not created the device; otherwise the interrupt is
        // forwarded and true is returned regardless of what the device was doing.
        if (device == null) {
            return false;
        }
        device.interrupt();
        return true;
    }

    /**
     * 在发现设备前 需要进行设备初始化
     */
    public static boolean init(Context context,String accessKey, String accessSecret, String unreUrl, String host, String port) {
        // Working directories sit under the app's external files directory; they are set first
        // because the file logger configured below writes into logDir.
        FileManager.cacheDir = context.getExternalFilesDir(null) + "/unre/ptsen";
        FileManager.logDir = context.getExternalFilesDir(null) + "/unre/logs";
        FileManager.tempDir = context.getExternalFilesDir(null) + "/unre/match/fails";
        FileManager.exportDir = context.getExternalFilesDir(null) + "/unre/match/defect";
        // Failure to create any directory is only logged; init carries on either way.
        if(FileUtils.createOrExistsDir(FileManager.logDir) && FileUtils.createOrExistsDir(FileManager.cacheDir) &&FileUtils.createOrExistsDir(FileManager.tempDir)&&FileUtils.createOrExistsDir(FileManager.exportDir)) {
            Log.i(UclLog.tagPrefix, "LogDir=" + FileManager.logDir);
        }else{
            Log.i(UclLog.tagPrefix, "LogDir Create Failed!!!");

        }
        // The Log4a logger is installed only when flushing is enabled. One appender prints to
        // logcat and one writes a daily file named by the yyyy_MM_dd pattern, buffered through
        // .logCache in the log folder with a 400 * 1024 = 409600 byte buffer and no compression.
        if(UclLog.flushEnabled){
            AcceptAllInterceptor interceptor = new AcceptAllInterceptor();
            AndroidAppender  appender = new AndroidAppender.Builder().setLevel(Level.DEBUG).addInterceptor(interceptor).create();
            FileUtils.createOrExistsDir(FileManager.logDir);
            File f = FileUtils.getFileByPath(FileManager.logDir);
            String bufferPath = f.getAbsolutePath() + File.separator + ".logCache";
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy_MM_dd", Locale.getDefault());
            String fileName  = formatter.format(new Date());
            String filePath =  f.getAbsolutePath() + File.separator +fileName + ".txt";
            FileAppender fileAppender = new FileAppender.Builder(context)
                    .setLogFilePath(filePath)
                    .setLevel(Level.DEBUG)
                    .addInterceptor(interceptor)
                    .setBufferFilePath(bufferPath)
                    .setFormatter(new TimestampLogFormatter("yyyy-MM-dd HH:mm:ss"))
                    .setCompress(false)
                    .setBufferSize( 400 * 1024)
                    .create();
            Log4a.setLogger(new AppenderLogger.Builder().addAppender(appender).addAppender(fileAppender).create());
        }
        UclLog.info(TAG, "[init] SDK,Version:" + "1.12.29");
        UclLog.info(TAG, "BuildConfig.BuildType=release");

        UclLog.info(TAG, "[init] UnreUrl: " + unreUrl);
        // Endpoint and credentials are stored process-wide in AppConfig; a later init call
        // overwrites them.
        AppConfig.unreUrl = unreUrl;
        AppConfig.accessKey = accessKey;
        AppConfig.accessSecret = accessSecret;
        if(host != null){
            AppConfig.baseUrl = "http://" + host + ":" + port;
            AppConfig.baseHost = host;
        }

        // Each shared object is created only when still null, so repeated init calls keep the same
        // device, loaders and monitor and only refresh configuration and directories.
        if(device == null){
            device = createUnreDevice(context);
        }
        if(downLoader == null){
            downLoader = new DownLoader(context);
        }
        if(upLoader == null){
            upLoader = new UpLoader(context);
        }
        if(statusManager == null){
            statusManager = new HardwareStatusMonitor();
        }
        UclLog.info("tools.db.DbUtils", "[init]");
        // The database is opened once, under DbUtils.lock. A non-null helper means readableDb and
        // writableDb are already set.
        synchronized (DbUtils.lock) {
            if (DbUtils.helper == null) {
                DbUtils.helper = new SqliteHelper(context, 1);
                DbUtils.readDb = DbUtils.helper.getReadableDatabase();
                DbUtils.writeDb = DbUtils.helper.getWritableDatabase();
                DbUtils.helper.upgradeByVersion(DbUtils.readDb, DbUtils.writeDb);
            }
        }
        // The company id is read once the database block has run. The business_config row for that
        // company supplies the config JSON, and a missing helper, no matching row or a query error
        // each fall back to a default BusinessConfig.
        String companyId = DbUtils.getCompanyId();
        UclLog.info("tools.db.DbUtils", "[getBusinessConfig] companyId:" + companyId);
        BusinessConfig businessConfig;
        if (DbUtils.helper == null) {
            businessConfig = new BusinessConfig();
        } else {
            String sql = "select * from business_config where companyId = ?";
            try {
                Cursor cursor = DbUtils.readDb.rawQuery(sql, new String[]{companyId});
                // Only the first matching row is used.
                if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                    businessConfig = JSON.parseObject(cursor.getString(cursor.getColumnIndex("config")), BusinessConfig.class);
                } else {
                    businessConfig = new BusinessConfig();
                }
                cursor.close();
            } catch (Exception e) {
                UclLog.error("tools.db.DbUtils", "[getBusinessConfig] sql:" + sql);
                UclLog.error("tools.db.DbUtils", "[getBusinessConfig] error:" + e.getMessage());
                e.printStackTrace();
                businessConfig = new BusinessConfig();
            }
        }
        AppConfig.businessConfig = businessConfig;
        UclLog.info(TAG, "[init] businessConfig:" + JSON.toJSONString(AppConfig.businessConfig));
        // rootDir lives on internal storage, unlike the other directories, and is assigned only
        // near the end of init; addFeature, deleteTask, getScanResult and the other stage-path
        // methods need init to have completed.
        FileManager.rootDir = context.getFilesDir() + "/unre/ucl360";
        FileUtils.createOrExistsDir(FileManager.rootDir);
        UclLog.info(".UnreConfig",
                "manufacturer=" + AppConfig.manufacturer + ",androidId=" + AppConfig.androidId
                        + ",uniqueDeviceId=" + AppConfig.uniqueDeviceId + ",model=" + AppConfig.model
                        + ",sdkVersionCode=" + AppConfig.sdkVersionCode + ",sdkVersionName=" + AppConfig.sdkVersionName
        );

        String crashDir = FileManager.logDir+"/Crash";
        // Crash reports go to logDir/Crash, and the handler is registered only when that folder
        // exists or can be created; each crash is also written to the log.
        if(FileUtils.createOrExistsDir(crashDir)) {
            CrashUtils.init(crashDir,
                    crashInfo -> UclLog.error(UnreUtils.TAG, "CrashInfo: " + crashInfo.toString()));
        }
        UclLog.info(TAG, "[init] end");
        UclLog.flush();
        return true;
    }

    /** 以下为局域网连接相关 **/
    public static void connect(Context context){
        // Opens whichever activity handles the com.lorratro.lib.action.WIFI action; if none can be
        // started, the exception is printed and the call returns normally.
        try {
            Intent intent = new Intent("com.lorratro.lib.action.WIFI");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Always reports false and does nothing with the context.
     */
    private static boolean disConnect(Context context){
        return false;
    }

    /**
     * 判断机器是否已连接
     */
    public static boolean isConnected(Context context) {
        // Logs are flushed on every connection check, and many methods run this check before a
        // request.
        UclLog.flush();
        try {
            // The context argument is not read: the state comes from StationUtils, and any
            // exception is treated as not connected.
            return StationUtils.isDeviceConnected();
        }catch (Exception e){
            UclLog.info(UnreUtils.TAG,"[isConnected] exception:"+e.getMessage());
            return false;
        }
    }

    private static void destroy() {
        // Flushes pending log output and, when init installed the file logger, releases Log4a.
        UclLog.flush();
        if (UclLog.flushEnabled) {
            Log4a.release();
        }
    }

    /**
     * Every device made here is a UnreDeviceScanner; init calls this only while device is null.
     */
    private static UnreDevice createUnreDevice(Context context) {
        UclLog.info(TAG, "[createUnreDevice]");
        return new UnreDeviceScanner(context);
    }


    /**
     * 开始扫描
     */
    public static String startScan(String region, String ruleId, String drawId, String extras, String standards) {
        // Same scan with no coordinate, old ids or avoidance rule.
        return startScan(region,ruleId,drawId,extras,standards,null,null,null);
    }

    /**
     * 开始扫描
     */
    public static String startScan(String region, String ruleId, String drawId, String extras, String standards,String coordinate,String oldIds,String avoidanceRule) {
        UclLog.info(TAG, "[startScan] region:" + region);
        UclLog.info(TAG, "[startScan] ruleId:" + ruleId);
        UclLog.info(TAG, "[startScan] drawId:" + drawId);
        UclLog.info(TAG, "[startScan] extras:" + extras);
        UclLog.info(TAG, "[startScan] standards:" + standards);
        UclLog.info(TAG, "[startScan] coordinate:" + coordinate);
        UclLog.info(TAG, "[startScan] oldIds:" + oldIds);
        UclLog.info(TAG, "[startScan] avoidanceRule:" + avoidanceRule);
        // Before init the scan reports NOT_INIT as a string rather than throwing.
        if (device == null) {
            UclLog.error(TAG, "[startScan] NOT_INIT");
            return ScanError.NOT_INIT.toString();
        }
        List<Integer> array = null;
        try {
            // coordinate must be a JSON integer array such as "[100,200,0]". A null coordinate
            // passes a null list on, while malformed text returns UNKNOW_ERROR before the device
            // is touched.
            if (coordinate != null) {
                array = JSON.parseObject(coordinate, new TypeReference<ArrayList<Integer>>() {
                });
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[startScan] format coordinate error");
            return ScanError.UNKNOW_ERROR.toString();
        }
        // Whatever status object the device returns is handed back through toString.
        return device.startScan(region, ruleId, drawId, extras, standards, array,oldIds,avoidanceRule).toString();

    }

    public static void enableVersionCheckWhenScan(boolean enable) {
        UclLog.info(TAG, "[enableVersionCheckWhenScan] enable:" + enable);
        // Stored process-wide in AppConfig and kept until this is called again.
        AppConfig.versionCheckEnabled = enable;
    }

    /**
     * 注册扫描状态回调接口
     */
    public static boolean registerScanCallback(OnScanListener callback) {
        UclLog.info(TAG, "[registerScanCallback]");
        // Before init there is no device to attach the callback to, so false is returned and the
        // callback is dropped.
        if (device == null) {
            return false;
        }
        device.registerScanCallback(callback);
        return true;
    }
    /**
     * Only a weak reference to the listener is kept, so the caller must hold the listener itself
     * or it can be garbage-collected and stop receiving updates. Returns false before init.
     */
    public static boolean registHardwareListener(DeviceHardwareStatusListener callback) {
        UclLog.info(TAG, "[registHardwareListener] start");
        if (statusManager == null) {
            return false;
        }
        // When a poll thread is already running only the listener is swapped, so repeated
        // registration does not start a second thread.
        if (statusManager.running) {
            UclLog.info("HardwareStatus","[registerScanCallback] has registed");
            statusManager.listenerRef = new WeakReference<DeviceHardwareStatusListener>(callback);
        } else {
            UclLog.info("HardwareStatus","[registerScanCallback] regist");
            statusManager.listenerRef = new WeakReference<DeviceHardwareStatusListener>(callback);
            statusManager.running = true;
            // ListenerRunnable is an inner class of the monitor, created with statusManager.new so
            // the runnable is bound to this monitor instance and its fields.
            statusManager.pollThread = new Thread(statusManager.new ListenerRunnable());
            statusManager.pollThread.start();
        }
        return true;
    }

    /**
     * 注销硬件状态回调接口
     */
    public static boolean unRegistHardwareListener() {
        UclLog.info(TAG, "[unRegistHardwareListener] start");
        if (statusManager == null) {
            return false;
        }
        UclLog.info("HardwareStatus", "[unRegistHardwareListener] start");
        // The thread is interrupted and the flags reset only when it is still alive; after that a
        // new registHardwareListener call starts a fresh thread.
        if (statusManager.running) {
            Thread pollThread = statusManager.pollThread;
            if (pollThread != null && pollThread.isAlive()) {
                UclLog.info("HardwareStatus", "[unRegistHardwareListener] interrupting");
                statusManager.pollThread.interrupt();
                statusManager.pollThread = null;
                statusManager.running = false;
            }
        }
        return true;
    }

    /**
     * 获取设备信息
     */
    public static String getDeviceInfo(Context ctx) {
        UclLog.info(TAG, "[getDeviceInfo] start");
        // Unlike the boolean-returning methods, a lost connection is reported by throwing
        // UnreException with NETWORK_ERROR.
        if (!isConnected(ctx)) {
            UclLog.info(TAG, "[getDeviceInfo] net work error");
            throw new UnreException("net work error", UnreException.NETWORK_ERROR);
        }
        return JSON.toJSONString(UnreTools.getDeviceInfo());
    }

    /**
     * 获取设备状态
     */
    public static String getDeviceState(Context ctx) {
        UclLog.info(TAG, "[getDeviceState]");
        if (!isConnected(ctx)) {
            UclLog.info(TAG, "[getDeviceState] net work error");
            throw new UnreException("net work error", UnreException.NETWORK_ERROR);
        }
        UclLog.info("UnreTools", "[getUnreDeviceState] start");
        HttpResult result;
        try {
            // On the main thread the request runs on the TaskExecutor and the caller waits on
            // get(), which keeps the request itself off the main thread; on other threads the
            // client is called directly.
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[getUnreDeviceState] onMainThread");
                result = (HttpResult) TaskExecutor.getInstance().submitTask(new DeviceStateTask()).get();
            } else {
                result = new ScanApiClient().getDeviceState();
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[getUnreDeviceState] error:" + e.getMessage());
            e.printStackTrace();
            // Any failure of the request or executor is rethrown as UnreException with
            // EXCPECTION_ERROR and the original message.
            throw new UnreException(e.getMessage(), UnreException.EXCPECTION_ERROR);
        }
        UclLog.info("UnreTools", "[getUnreDeviceState] result:" + JSON.toJSONString(result));
        // A request the server rejected is thrown with the server's reason as NETWORK_ERROR.
        if (!result.getResult()) {
            throw new UnreException(result.getReason(), UnreException.NETWORK_ERROR);
        }
        UnreDeviceState data = (UnreDeviceState) result.getData();
        // The list is walked from the end so that data.tasks.remove(i) does not shift tasks that
        // are still to be visited; e.g. removing index 2 of 4 leaves indexes 0 and 1 untouched.
        for (int i = data.tasks.size() - 1; i >= 0; i--) {
            if (device != null) {
                // Progress and state come from the local device keyed by currentTaskId and
                // overwrite what the server sent; without a device the server values are kept.
                data.tasks.get(i).progress = device.getTaskProgress(data.tasks.get(i).currentTaskId);
                data.tasks.get(i).state = device.getTaskState(data.tasks.get(i).currentTaskId);
                // A failed task takes its error from ValueCache, whose string must be a ScanError
                // constant name for valueOf to succeed, e.g. MANUAL_MATCH_ERROR recorded by
                // updateScanMatchMatrix.
                if (data.tasks.get(i).state == ScanStatus.failed
                        && ValueCache.entries.containsKey(data.tasks.get(i).currentTaskId)) {
                    data.tasks.get(i).error = ScanError.valueOf(ValueCache.entries.get(data.tasks.get(i).currentTaskId));
                }
                if (data.tasks.get(i).state == ScanStatus.finished) {
                    data.tasks.get(i).error = ScanError.NO_ERROR;
                }
                // Outcomes recorded by finishMatch and cancelMatch override manual_match: finish
                // reports the task as analyzing, and cancel removes it from the returned list,
                // skipping the logging below.
                if (data.tasks.get(i).state == ScanStatus.manual_match
                        && UnreTools.matchStates.containsKey(data.tasks.get(i).currentTaskId)) {
                    if ("finish".equals(UnreTools.matchStates.get(data.tasks.get(i).currentTaskId))) {
                        data.tasks.get(i).state = ScanStatus.analyzing;
                    } else if ("cancel".equals(UnreTools.matchStates.get(data.tasks.get(i).currentTaskId))) {
                        data.tasks.remove(i);
                        continue;
                    }
                }
            }
            UclLog.info(TAG, "[getDeviceState] taskID:" + data.tasks.get(i).currentTaskId);
            UclLog.info(TAG, "[getDeviceState] progress:" + data.tasks.get(i).progress);
            UclLog.info(TAG, "[getDeviceState] state:" + data.tasks.get(i).state);
        }
        return JSON.toJSONString(data);
    }

    /**
     * 删除任务的本地结果和记录
     *
     * @param region 任务信息
     */
    public static boolean deleteTask(String region, String extras) {
        UclLog.info(TAG, "[deleteTask] region:" + region);
        UclLog.info(TAG, "[deleteTask] extras:" + extras);
        UnreMeasurementRegion regionObject;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[deleteTask] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[deleteTask] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            // Here unreId is always rebuilt from the region and extras, ignoring any unreId in the
            // JSON; most later methods rebuild it only when it is null.
            regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
        } catch (Exception e) {
            UclLog.error(TAG, "[deleteTask] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // The task folder rootDir/stageId/scans/unreId is deleted recursively if present; the
        // return value reflects only the database deletion.
        String resultPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans/" + regionObject.unreId;
        UclLog.info("UnreTools", "[deleteTask] result_path:" + resultPath);
        File file = new File(resultPath);
        if (file.exists()) {
            UclLog.info("UnreTools", "[deleteTask] delete file");
            FileManager.deleteDir(file);
        }
        return DbUtils.deleteRegionsByUnreId(regionObject.unreId);
    }

    /**
     * 获取扫描的原始数据
     * 如果不存在数据则返回空
     */
    public static String getScanResult(String region, String extras) {
        UclLog.info(TAG, "[getScanResult] region:" + region);
        UclLog.info(TAG, "[getScanResult] extras:" + extras);
        UnreMeasurementRegion regionObject;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[getScanResult] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[getScanResult] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            // As in deleteTask, unreId is always rebuilt, so the file looked up depends only on
            // the region fields and extras.
            regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
        } catch (Exception e) {
            UclLog.error(TAG, "[getScanResult] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        String resultPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans/" + regionObject.unreId + "/result.json";
        UclLog.info("UnreTools", "[getScanResult2] result_path:" + resultPath);
        String content = FileManager.readFileString(resultPath);
        // A missing file returns null; a file that fails to parse is returned as its raw text
        // without the id suffixes.
        if (content != null) {
            try {
                ScanResult result = JSON.parseObject(content, ScanResult.class);
                result.unreTaskId = result.unreTaskId + "_" + UnreTools.getUniqueId(result.unreTaskId, true);
                result.mergeId = result.mergeId + "_" + UnreTools.getUniqueId(result.mergeId, true);
                content = JSON.toJSONString(result);
            } catch (Exception e) {
                UclLog.error("UnreTools", "[onScanFinished] format error");
            }
        }
        return content;
    }


    /*
     * 检查设备版本
     **/
    public static String checkDeviceVersion() {
        UclLog.info(TAG, "[checkDeviceVersion] start");
        UpgradeInfo info = UnreTools.checkDeviceVersion();
        UclLog.info(TAG, "[checkDeviceVersion] info:" + JSON.toJSONString(info));
        // A null UpgradeInfo serialises as the text null rather than a null reference.
        return JSON.toJSONString(info);
    }

    /* 获取阶段可用的测量规则 */
    public static String getAvailableMeasurementRules(String stageId) {
        UclLog.info(TAG, "[getAvailableMeasurementRules] stageId:" + stageId);
        UclLog.info("tools.db.DbUtils", "[getAvailableMeasurementRules] stageId:" + stageId);
        List<UnreMeasurementRule> list = new ArrayList<>();
        // Without an open database the result is "[]"; a query failure also yields an empty list.
        if (DbUtils.helper != null) {
            String sql = "select * from stage_info where stageId=?";
            try {
                Cursor cursor = DbUtils.readDb.rawQuery(sql, new String[]{stageId});
                while (cursor.moveToNext()) {
                    UnreMeasurementRule rule = new UnreMeasurementRule();
                    rule.ruleId = cursor.getString(cursor.getColumnIndex("ruleId"));
                    rule.ruleName = cursor.getString(cursor.getColumnIndex("ruleName"));
                    rule.drawType = cursor.getString(cursor.getColumnIndex("drawType"));
                    rule.stageMapping = cursor.getString(cursor.getColumnIndex("stageMapping"));
                    // Rows without a drawType get plaster and rows without a stageMapping get S03,
                    // so callers always see both fields filled.
                    if (rule.drawType == null) {
                        rule.drawType = "plaster";
                    }
                    if (rule.stageMapping == null) {
                        rule.stageMapping = "S03";
                    }
                    list.add(rule);
                }
                cursor.close();
            } catch (Exception e) {
                UclLog.error("tools.db.DbUtils", "[getAvailableMeasurementRules] sql:" + sql);
                UclLog.error("tools.db.DbUtils", "[getAvailableMeasurementRules] error:" + e.getMessage());
                e.printStackTrace();
                list = new ArrayList<>();
            }
        }
        String res = JSON.toJSONString(list);
        UclLog.debug(TAG, "getAvailableMeasurementRules s=" + res);
        return res;
    }

    /*根据规则ID 获取规则项*/
    public static List<UnreMeasurementRules> getRulers(String id){
        UclLog.info(TAG, "[getRulersByStageID] ruleId:" + id);
        UclLog.info("tools.db.DbUtils", "[getRulers] ruleId:" + id);
        List<UnreMeasurementRules> rulers = new ArrayList<>();
        // Each row contributes only rule_key and rule_value; other columns are ignored. The list
        // is empty when the database is not open or the query fails, so callers cannot tell an
        // unknown rule id from an error.
        if (DbUtils.helper != null) {
            String sql = "select * from ruler_info where ruleId=?";
            try {
                Cursor cursor = DbUtils.readDb.rawQuery(sql, new String[]{id});
                while (cursor.moveToNext()) {
                    UnreMeasurementRules rules = new UnreMeasurementRules();
                    rules.rule_key = cursor.getString(cursor.getColumnIndex("rule_key"));
                    rules.rule_value = cursor.getString(cursor.getColumnIndex("rule_value"));
                    rulers.add(rules);
                }
                cursor.close();
            } catch (Exception e) {
                UclLog.error("tools.db.DbUtils", "[getRulers] sql:" + sql);
                UclLog.error("tools.db.DbUtils", "[getRulers] error:" + e.getMessage());
                e.printStackTrace();
                rulers = new ArrayList<>();
            }
        }
        return rulers;
    }


    /*
     * 获取图纸包围盒
     * @param drawId 图纸ID
     */
    public static String getBoundingBox(Context ctx, String drawId) {
        UclLog.info(TAG, "[getBoundingBox] drawId:" + drawId);
        String bound = null;
        // The draw record points at a JSON document; the box is read from its ricent object's
        // boundingBox member and re-serialised. A missing record returns null, and an unreadable
        // document or missing ricent object ends in the catch and also returns null. ctx is not
        // read.
        DrawerInfo info = DbUtils.getDrawInfo(drawId);
        if (info == null) {
            UclLog.error(TAG, "[getBoundingBox] cannot find drawInfo");
            return null;
        } else {
            String path = info.doc_path;
            try {
                JSONObject json = JSON.parseObject(FileManager.readFileString(path));
                JSONObject draw = (JSONObject) json.get("ricent");
                bound = JSON.toJSONString((JSONObject) draw.get("boundingBox"));
                Log.i(TAG, "[getBoundingBox] bound:" + bound);
            } catch (Exception e) {
                UclLog.info(TAG, "[getBoundingBox] exception:" + e.getMessage());
            }
        }
        return bound;
    }


    /**
     * @param cleanType "all" 清除数据 "business" 清除任务 此时 stageId 必传
     * @param stageId 可为空 cleanType为"all"且为空时清除所有
     */
    public static boolean clean(String cleanType, String stageId) {
        // cleanType and stageId pick the scope: ("all", null or "") wipes all stage files and
        // DbUtils.cleanAll; ("all", "s1") clears stage s1 via cleanByStageId("s1", true);
        // ("business", "s1") uses cleanByStageId("s1", false); ("business", "") or any other type
        // returns false.
        UclLog.info(TAG, "[clean] stageId=" + stageId + ",cleanType=" + cleanType);
        boolean cleaned = false;
        if ("all".equals(cleanType)) {
            if (stageId == null || stageId.length() == 0) {
                UclLog.info(TAG, "[clean] cleanAll");
                UclLog.info("UnreTools", "[cleanAll]");
                FileManager.deleteStageFilePath(null, cleanType);
                return DbUtils.cleanAll();
            } else {
                UclLog.info(TAG, "[clean] cleanStage");
                UclLog.info("UnreTools", "[cleanStage]");
                if (stageId.length() != 0) {
                    FileManager.deleteStageFilePath(stageId, cleanType);
                    cleaned = DbUtils.cleanByStageId(stageId, true);
                }
                return cleaned;
            }
        } else if ("business".equals(cleanType)) {
            if (stageId == null || stageId.length() == 0) {
                UclLog.error(TAG, "[clean] business mast has stageId");
                return false;
            }
            UclLog.info(TAG, "[clean] cleanTaskByStage");
            UclLog.info("UnreTools", "[cleanStage]");
            if (stageId.length() != 0) {
                FileManager.deleteStageFilePath(stageId, cleanType);
                cleaned = DbUtils.cleanByStageId(stageId, false);
            }
            return cleaned;
        } else {
            UclLog.info(TAG, "[clean] cleanType Error");
            return false;
        }
    }

    /* 清除设备数据 */
    public static boolean cleanDevice() {
        UclLog.info(TAG, "[cleanDevice] start");
        // isConnected does not read its context, so passing null is accepted.
        if (!isConnected(null)) {
            UclLog.info(TAG, "[cleanDevice] network error");
            return false;
        }
        UclLog.info("UnreTools", "[cleanDevice] start");
        HttpResult result;
        try {
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[cleanDevice] onMainThread");
                result = (HttpResult) TaskExecutor.getInstance().submitTask(new CleanDeviceTask()).get();
            } else {
                result = new ScanApiClient().cleanDevice();
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[cleanDevice] error:" + e.getMessage());
            e.printStackTrace();
            // A disconnected device returns false, but a request that throws surfaces as
            // UnreException instead.
            throw new UnreException(e.getMessage(), UnreException.EXCPECTION_ERROR);
        }
        return result.getResult();
    }


    /*
     * 点位重命名
     * @return 新点位的扫描结果 点位未变化时返回空
     * */
    public static String changePointId(String region, String extras, String pointId) {
        UnreMeasurementRegion regionObject;
        UnreMeasurementRegion renameRegionObject;
        try {
            // The source region keeps any unreId it arrived with and gets one built only when
            // absent.
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[changePointId] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[changePointId] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
            // Nothing is renamed when the new point id equals the current one; the method then
            // returns null, as it also does when renameNewRegion returns null or anything throws.
            if (!regionObject.pointId.equals(pointId)) {
                // The region JSON is parsed a second time so the renamed copy is a separate object
                // and changing its pointId leaves regionObject as it was; the copy's unreId is
                // always rebuilt for the new point.
                renameRegionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
                renameRegionObject.pointId = pointId;
                renameRegionObject.unreId = StationUtils.buildRegionId(renameRegionObject, extras);
                UclLog.info(TAG, "[changePointId] renameNewRegion unreId:" + renameRegionObject.unreId);
                ScanResult result = UnreTools.renameNewRegion(regionObject, renameRegionObject);
                if (result != null) {
                    return JSON.toJSONString(result);
                }
            }
            return null;
        } catch (Exception e) {
            UclLog.error(TAG, "[changePointId] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /*
     * 收集任务信息
     * @param customerPaths 文件路径列表 JSON
     * */
    public static boolean collectTaskInfomations(String region, String extras, String customerPaths) {
        UnreMeasurementRegion regionObject;
        UclLog.info(TAG, "[collectTaskInfomations] region:" + region);
        UclLog.info(TAG, "[collectTaskInfomations] extras:" + extras);
        UclLog.info(TAG, "[collectTaskInfomations] customerPaths:" + customerPaths);
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[collectTaskInfomations] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[collectTaskInfomations] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[collectTaskInfomations] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        List<String> array;
        try {
            // customerPaths must be a JSON string array, e.g. ["a.log","b.jpg"]; any parse error
            // returns false.
            array = JSON.parseObject(customerPaths, new TypeReference<ArrayList<String>>() {
            });
        } catch (Exception e) {
            UclLog.error(TAG, "[collectTaskInfomations] error2:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // Both inputs are parsed before the connection check, so malformed JSON returns false
        // without contacting the device.
        if (!isConnected(null)) {
            UclLog.info(TAG, "[collectTaskInfomations] network error");
            return false;
        }
        // Success means UnreTools returned a non-null value. This call passes true and no error,
        // while the failure path in reportFinish passes false and the cached error string.
        return UnreTools.collectTaskInfomations(regionObject.unreId, array, true, null) != null;
    }

    public static boolean reportFinish(String region, String extras, boolean isSuccess) {
        // Reports without a new point id, so a successful report stores the original region.
        return reportFinish(region, extras, isSuccess, null);
    }

    /*
     * 点位分析完成后上报服务器
     * @param region 任务信息
     * @param isSuccess 如果成功 则传入true 失败false
     * @param addPointId 新点位ID 不为空且与原点位不同时 记录新点位
     * */
    public static boolean reportFinish(String region, String extras, boolean isSuccess, String addPointId) {
        UnreMeasurementRegion regionObject;
        UnreMeasurementRegion renameRegionObject = null;
        UclLog.info(TAG, "[reportFinish] region:" + region);
        UclLog.info(TAG, "[reportFinish] newPointId:" + addPointId);
        UclLog.info(TAG, "[reportFinish] isSuccess:" + isSuccess);
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[reportFinish] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[reportFinish] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
            // A renamed region is prepared only for a successful report with a different point id;
            // it copies the region JSON, swaps pointId and rebuilds unreId, while the report
            // itself still uses the original unreId.
            if (isSuccess && addPointId != null && !regionObject.pointId.equals(addPointId)) {
                renameRegionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
                renameRegionObject.pointId = addPointId;
                renameRegionObject.unreId = StationUtils.buildRegionId(renameRegionObject, extras);
                UclLog.info(TAG, "[reportFinish] newTask unreId:" + renameRegionObject.unreId);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[reportFinish] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!isConnected(null)) {
            UclLog.info(TAG, "[reportFinish] network error");
            return false;
        }
        UclLog.info("UnreTools", "[reportFinish] start");
        boolean reported = false;
        HttpResult result = null;
        boolean requested = false;
        // requested is set only once the call returns, so an exception skips the database insert
        // but still allows the failure collection below.
        try {
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[reportFinish] onMainThread");
                result = (HttpResult) TaskExecutor.getInstance().submitTask(new ReportFinishTask(regionObject)).get();
            } else {
                result = new ScanApiClient().reportFinish(regionObject.unreId);
            }
            requested = true;
        } catch (Exception e) {
            UclLog.error("UnreTools", "[reportFinish] error:" + e.getMessage());
            e.printStackTrace();
        }
        if (requested) {
            UclLog.info("UnreTools", "[reportFinish] result:" + JSON.toJSONString(result));
            // The region is stored locally only when the server accepted the report and the caller
            // reported success. The renamed region replaces the original in that case; e.g.
            // isSuccess true with addPointId equal to the current point inserts regionObject.
            if (result.getResult() && isSuccess) {
                if (renameRegionObject != null) {
                    DbUtils.insertRegion(renameRegionObject);
                } else {
                    DbUtils.insertRegion(regionObject);
                }
                reported = true;
            }
        }
        // For a failed analysis with a cached error string, task information is collected with
        // that error whatever the server answered; the connection check above must still pass
        // first.
        if (!isSuccess && ValueCache.entries.containsKey(regionObject.unreId)) {
            UclLog.info(TAG, "[reportFinish] task error" + ValueCache.entries.get(regionObject.unreId));
            String unreId = regionObject.unreId;
            UnreTools.collectTaskInfomations(unreId, null, false, ValueCache.entries.get(unreId));
        }
        return reported;
    }


    /**
     * draws is a comma-separated id list split before it reaches the downloader: "d1,d2" becomes
     * two ids and an empty string becomes one empty id. Returns false until init has created the
     * downloader.
     */
    public static boolean download(String projectId, String stageId, String draws, OnDownLoadListener listener) {
        UclLog.info(TAG, "[download] projectId:" + projectId);
        UclLog.info(TAG, "[download] stageId:" + stageId);
        UclLog.info(TAG, "[download] draws:" + draws);
        if (downLoader == null) {
            UclLog.info(TAG, "[download] not init");
            return false;
        }
        return downLoader.download(projectId, stageId, draws.split(","), listener);
    }

    public static boolean upload(OnUpLoaderListener listener) {
        if (upLoader == null) {
            return false;
        }
        return upLoader.upload(listener);
    }

    /*上传日志*/
    public static boolean uploadLogs(Context context) {
        UclLog.info(TAG, "[uploadLogs]");
        // logDir is assigned only by init, so null here means init has not run.
        if (FileManager.logDir == null) {
            UclLog.error(TAG, "[uploadLogs] not init");
            return false;
        }
        return UnreTools.uploadLogs(context);
    }

    /*上传任务信息*/
    public static boolean uploadTaskInfomations(Context context, String region, String extras, String appVersion, String type, String describe, String note) {
        UclLog.info(TAG, "[uploadTaskInfomations] region:" + region);
        UclLog.info(TAG, "[uploadTaskInfomations] extras:" + extras);
        UclLog.info(TAG, "[uploadTaskInfomations] appVersion:" + appVersion);
        UclLog.info(TAG, "[uploadTaskInfomations] describe:" + describe);
        UnreMeasurementRegion regionObject;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[uploadTaskInfomations] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[uploadTaskInfomations] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[uploadTaskInfomations] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // Task files are looked up in cacheDir under unreId + "_" + the UnreTools unique id, the
        // same suffix form added to returned result ids. Note that type is passed after note, in a
        // different position from this method's own parameter order.
        String taskName = regionObject.unreId + "_" + UnreTools.getUniqueId(regionObject.unreId, true);
        boolean uploaded = UnreTools.uploadTaskInfomations(context, FileManager.cacheDir + "/" + taskName, appVersion, describe, note, type, regionObject);
        UclLog.info(TAG, "[uploadTaskInfomations] result:" + uploaded);
        return uploaded;
    }

    /*取消匹配*/
    public static boolean cancelMatch(String region, String extras) {
        UclLog.info(TAG, "[cancelMatch] region:" + region);
        boolean result = false;
        UnreMeasurementRegion regionObject;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[cancelMatch] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[cancelMatch] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[cancelMatch] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!isConnected(null)) {
            UclLog.info(TAG, "[cancelMatch] network error");
            return false;
        }
        UclLog.info("UnreTools", "[cancelMatch] start");
        HttpResult httpResult = null;
        boolean requested = false;
        try {
            // Same main-thread dispatch as getDeviceState: the request runs on the executor and
            // this thread waits for it.
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[cancelMatch] onMainThread");
                httpResult = (HttpResult) TaskExecutor.getInstance().submitTask(new CancelMatchTask(regionObject)).get();
            } else {
                httpResult = new ScanApiClient().cancelMatch(regionObject.unreId);
            }
            requested = true;
        } catch (Exception e) {
            UclLog.error("UnreTools", "[cancelMatch] error:" + e.getMessage());
            e.printStackTrace();
        }
        if (requested) {
            UclLog.info("UnreTools", "[cancelMatch] result:" + JSON.toJSONString(httpResult));
            // result stays false when the request threw.
            result = httpResult.getResult();
        }
        // matchStates keeps the first outcome recorded for a task: a cancel after a successful
        // finish leaves finish, and getDeviceState then shows the task as analyzing rather than
        // dropping it.
        if (result && !UnreTools.matchStates.containsKey(regionObject.unreId)) {
            UclLog.info(TAG, "");
            UnreTools.matchStates.put(regionObject.unreId, "cancel");
        }
        UclLog.info(TAG, "[cancelMatch] result:" + result);
        return result;
    }

    /*完成匹配*/
    public static boolean finishMatch(String region, String extras) {
        UclLog.info(TAG, "[finishMatch] region:" + region);
        boolean result = false;
        UnreMeasurementRegion regionObject;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[finishMatch] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[finishMatch] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[finishMatch] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!isConnected(null)) {
            UclLog.info(TAG, "[finishMatch] network error");
            return false;
        }
        UclLog.info("UnreTools", "[finishMatch] start");
        HttpResult httpResult = null;
        boolean requested = false;
        try {
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[finishMatch] onMainThread");
                httpResult = (HttpResult) TaskExecutor.getInstance().submitTask(new FinishMatchTask(regionObject)).get();
            } else {
                httpResult = new ScanApiClient().finishMatch(regionObject.unreId);
            }
            requested = true;
        } catch (Exception e) {
            UclLog.error("UnreTools", "[finishMatch] error:" + e.getMessage());
            e.printStackTrace();
        }
        if (requested) {
            UclLog.info("UnreTools", "[finishMatch] result:" + JSON.toJSONString(httpResult));
            result = httpResult.getResult();
        }
        // A recorded finish makes getDeviceState report a manual_match task as analyzing; an
        // earlier cancel for the same id is kept instead.
        if (result && !UnreTools.matchStates.containsKey(regionObject.unreId)) {
            UnreTools.matchStates.put(regionObject.unreId, "finish");
        }
        UclLog.info(TAG, "[finishMatch] result:" + result);
        return result;
    }

    /*获取匹配数据*/
    public static String getMatchData(String region, String extras) {
        UclLog.info(TAG, "[getMatchData] region:" + region);
        String matchData = null;
        UnreMeasurementRegion regionObject;
        try {
            // On the main thread the whole method is resubmitted to the executor; there
            // isMainThread is false, so the nested call parses, checks the connection and
            // downloads, and this thread waits for its answer.
            if (UnreTools.isMainThread()) {
                UclLog.info("UnreTools", "[getMatchData] onMainThread");
                return (String) TaskExecutor.getInstance().submitTask(() -> getMatchData(region, extras)).get();
            }
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info(TAG, "[getMatchData] source unreId:" + regionObject.unreId);
            UclLog.info(TAG, "[getMatchData] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[getMatchData] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        if (!isConnected(null)) {
            UclLog.info(TAG, "[getMatchData] network error");
            return null;
        }
        UclLog.info("UnreTools", "[getMatchData] unreId:" + regionObject.unreId);
        try {
            ScanApiClient client = new ScanApiClient();
            // match.json sits beside result.json in the task folder; updateScanMatchWallMapping
            // overwrites the same file.
            String matchPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans/" + regionObject.unreId + "/match.json";
            HttpResult result = client.getMatchData(regionObject.unreId);
            if (!result.getResult()) {
                UclLog.error("UnreTools", "[getMatchData] getMatchData error:" + result.getReason());
            } else {
                // The task folder is created first so the download has a directory to write into.
                FileUtils.createOrExistsDir(new File(FileManager.rootDir + "/" + regionObject.stageId + "/scans/" + regionObject.unreId));
                UclLog.info("UnreTools", "[getMatchData] url:" + result.getData());
                UclLog.info("UnreTools", "[getMatchData] outPath:" + matchPath);
                // The server's data is the download URL; on success the method returns the
                // downloaded match.json content, otherwise matchData stays null.
                if (client.downloadFile((String) result.getData(), matchPath).getResult()) {
                    matchData = FileManager.readFileString(matchPath);
                } else {
                    UclLog.error("UnreTools", "[getMatchData] download error:" + result.getReason());
                }
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[updateScanMatchWallMapping] error:" + e.getMessage());
            e.printStackTrace();
        }
        UclLog.info(TAG, "[getMatchData] result:" + matchData);
        return matchData;
    }


    /**
     * Sends a new match matrix for a task that already has a local result.json, replaces that file
     * with the server's result, and returns it with id suffixes added. Any failure returns null
     * and records MANUAL_MATCH_ERROR for the task in ValueCache.
     */
    public static String updateScanMatchMatrix(String region, String matchMatrix, String extras) {
        UnreMeasurementRegion regionObject;
        UclLog.info("UnreTools", "[updateScanMatchMatrix] region:" + region);
        String result = null;
        try {
            regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info("UnreTools", "[updateScanMatchMatrix] source unreId:" + regionObject.unreId);
            UclLog.info("UnreTools", "[updateScanMatchMatrix] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
            String resultPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans" + "/" + regionObject.unreId + "/result.json";
            File resultFile = new File(resultPath);
            // Nothing is sent when the task has no local result.json.
            if (!resultFile.exists()) {
                UclLog.info("UnreTools", "[updateScanMatchMatrix] no such old file");
            } else {
                ScanApiClient client = new ScanApiClient();
                HttpResult res = client.updateScanMatchMatrix(regionObject.unreId, matchMatrix, regionObject.pointId);
                if (!res.getResult()) {
                    UclLog.info("UnreTools", "[updateScanMatchMatrix] request error:" + res.getReason());
                } else {
                    String oldContent = FileManager.readFileString(resultPath);
                    ScanResult oldScanResult = JSON.parseObject(oldContent, ScanResult.class);
                    // The server's result replaces the stored one, but the files list is carried
                    // over from the old file.
                    ScanResult newScanResult = JSON.parseObject((String) res.getData(), ScanResult.class);
                    newScanResult.files = oldScanResult.files;
                    String newContent = JSON.toJSONString(newScanResult);
                    boolean written;
                    // Writes to result.json are made under UnreTools.lock, as in updateScanResult,
                    // so they do not interleave with other holders of that lock.
                    synchronized (UnreTools.lock) {
                        written = FileManager.writeFile(newContent, resultPath);
                    }
                    if (written) {
                        result = newContent;
                    } else {
                        UclLog.info("UnreTools", "[updateScanMatchMatrix] recover file fail:" + resultPath);
                    }
                }
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[updateScanMatchMatrix] error:" + e.getMessage());
            e.printStackTrace();
        }
        // The suffixes are added only to the returned copy, after the file was written; a format
        // error leaves the unsuffixed text as the answer.
        if (result != null) {
            try {
                ScanResult scanResult = JSON.parseObject(result, ScanResult.class);
                scanResult.unreTaskId = scanResult.unreTaskId + "_" + UnreTools.getUniqueId(scanResult.unreTaskId, true);
                scanResult.mergeId = scanResult.mergeId + "_" + UnreTools.getUniqueId(scanResult.mergeId, true);
                result = JSON.toJSONString(scanResult);
            } catch (Exception e) {
                UclLog.error(TAG, "[updateScanMatchMatrix] format error");
            }
        } else {
            // The region is parsed again because the first parse may not have completed. The
            // stored error name is later turned into a ScanError by getDeviceState and used by
            // reportFinish on failure; errors in this block are ignored.
            try {
                regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
                UclLog.info(TAG, "[updateScanMatchMatrix] source unreId:" + regionObject.unreId);
                UclLog.info(TAG, "[updateScanMatchMatrix] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
                if (regionObject.unreId == null) {
                    regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
                }
                ValueCache.entries.put(regionObject.unreId, ScanError.MANUAL_MATCH_ERROR.name());
            } catch (Exception e) {
            }
        }
        return result;
    }

    /*更新扫描匹配结果Mapping*/
    public static String updateScanMatchWallMapping(String region, String drawWallId, String scanWallId,String extras, String oldIds) {
        UclLog.info("UnreTools", "[updateScanMatchWallMapping2] region:" + region + ",drawWallId:" + drawWallId + ",scanWallId:" + scanWallId);
        UclLog.info("UnreTools", "[updateScanMatchWallMapping2] oldIds:" + oldIds);
        try {
            UnreMeasurementRegion  regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info("UnreTools", "[updateScanMatchWallMapping2] source unreId:" + regionObject.unreId);
            UclLog.info("UnreTools", "[updateScanMatchWallMapping2] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
            String matchPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans" + "/" + regionObject.unreId + "/match.json";
            ScanApiClient apiClient = new ScanApiClient();
            // The server response is written over match.json and returned as is; a rejected
            // request, a failed write or any exception returns null. oldIds is passed to the
            // server unchanged.
            HttpResult result = apiClient.updateScanMatchWallMapping(regionObject.unreId, drawWallId, scanWallId, regionObject.pointId, oldIds);
            if (!result.getResult()) {
                UclLog.info("UnreTools", "[updateScanMatchWallMapping2] request error:" + result.getReason());
            } else if (FileManager.writeFile((String) result.getData(), matchPath)) {
                return (String) result.getData();
            } else {
                UclLog.info("UnreTools", "[updateScanMatchWallMapping2] recover file fail:" + matchPath);
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[updateScanMatchWallMapping2] error:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /*用新的扫描结果覆盖本地结果 保留原任务ID*/
    public static boolean updateScanResult(String region, String scanResult, String extras) {
        UclLog.info("UnreTools", "[updateScanResult] region:" + region);
        try {
            UnreMeasurementRegion regionObject = JSON.parseObject(region, UnreMeasurementRegion.class);
            UclLog.info("UnreTools", "[updateScanResult] source unreId:" + regionObject.unreId);
            UclLog.info("UnreTools", "[updateScanResult] MD5 unreId:" + StationUtils.buildRegionId(regionObject, extras));
            if (regionObject.unreId == null) {
                regionObject.unreId = StationUtils.buildRegionId(regionObject, extras);
            }
            String resultPath = FileManager.rootDir + "/" + regionObject.stageId + "/scans" + "/" + regionObject.unreId + "/result.json";
            // Only an existing result can be updated; without result.json the method returns false
            // and writes nothing.
            if (!new File(resultPath).exists()) {
                UclLog.info("UnreTools", "[updateScanResult] no such old file");
                return false;
            }
            String oldContent = FileManager.readFileString(resultPath);
            String content;
            try {
                ScanResult oldScanResult = JSON.parseObject(oldContent, ScanResult.class);
                ScanResult newScanResult = JSON.parseObject(scanResult, ScanResult.class);
                // The new result takes over the old task and merge ids and stores the unique-id
                // suffixes in taskTimestamp and mergeTimestamp instead of appending them, so the
                // ids written to disk stay bare.
                newScanResult.unreTaskId = oldScanResult.unreTaskId;
                newScanResult.mergeId = oldScanResult.mergeId;
                newScanResult.taskTimestamp = UnreTools.getUniqueId(oldScanResult.unreTaskId, true);
                newScanResult.mergeTimestamp = UnreTools.getUniqueId(oldScanResult.mergeId, true);
                content = JSON.toJSONString(newScanResult);
            } catch (Exception e) {
                UclLog.error("UnreTools", "[updateScanResult] format error");
                e.printStackTrace();
                return false;
            }
            boolean written;
            synchronized (UnreTools.lock) {
                written = FileManager.writeFile(content, resultPath);
            }
            if (!written) {
                UclLog.info("UnreTools", "[updateScanResult] recover file fail:" + resultPath);
                return false;
            }
            return true;
        } catch (Exception e) {
            UclLog.error("UnreTools", "[updateScanResult] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /*是否开启静音*/
    public static boolean inMuteMode(boolean enable) {
        UclLog.info(TAG, "[inMuteMode] enable:" + enable);
        // Before init nothing changes and false is returned, even for the monitor.
        if (device == null) {
            return false;
        }
        if (statusManager != null) {
            UclLog.info("HardwareStatus", "[inMuteMode] enable:" + enable);
            // The monitor's stopped flag mirrors the mute setting before the device itself is
            // told.
            statusManager.stopped = enable;
        }
        device.inMuteMode(enable);
        return true;
    }

    public static void enableLog(boolean enable) {
        // Logged through android.util.Log directly, so the change is visible even when UclLog
        // output is being turned off.
        Log.e("UCL360SDK", "[enableLog] enable:" + enable);
        UclLog.enabled = enable;
    }

    /**
     * Combines the results of several scan stations. For concrete drawings each station's stored
     * result is pruned so every drawing wall is kept only by the best-matching task, the changed
     * files are rewritten and only the changed results are returned; other draw types are merged
     * by StationUtils into one result.
     */
    public static String multiStationCombine(String regions, String extras, String drawType) {
        UclLog.info(TAG, "[multiStationCombine] regions:" + regions);
        UclLog.info(TAG, "[multiStationCombine] extras:" + extras);
        UclLog.info(TAG, "[multiStationCombine] drawType:" + drawType);
        List<UnreMeasurementRegion> regionList;
        List<String> extrasList;
        try {
            // regions is a JSON array of region objects and extras a JSON string array, paired by
            // index; a parse failure of either returns null.
            regionList = JSON.parseObject(regions, new TypeReference<ArrayList<UnreMeasurementRegion>>() {});
            extrasList = JSON.parseObject(extras, new TypeReference<ArrayList<String>>() {});
        } catch (Exception e) {
            UclLog.error(TAG, "[multiStationCombine] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        List<ScanResult> results = new ArrayList<>();
        if ("concrete".equals(drawType)) {
            // An empty region list, or a count that differs from extras, returns null; extras[i]
            // belongs to regions[i].
            if (regionList.size() == 0) {
                UclLog.error("StationCompare", "[compareResults] regions zero");
                results = null;
            } else if (regionList.size() != extrasList.size()) {
                UclLog.error("StationCompare", "[compareResults] regions not match extras");
                results = null;
            } else {
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < regionList.size(); i++) {
                    UnreMeasurementRegion region = regionList.get(i);
                    String extra = extrasList.get(i);
                    UclLog.info("StationCompare", "[compareResults] source unreId:" + region.unreId);
                    UclLog.info("StationCompare", "[compareResults] MD5 unreId:" + StationUtils.buildRegionId(region, extra));
                    // unreId is always rebuilt here, as in getScanResult, so stored ids in the
                    // regions are ignored.
                    region.unreId = StationUtils.buildRegionId(region, extra);
                    paths.add(FileManager.rootDir + "/" + region.stageId + "/scans/" + region.unreId + "/result.json");
                }
                if (paths.size() == 0) {
                    UclLog.error("StationCompare", "[compareResultsByPath] no paths!");
                    results = null;
                } else {
                    results = new ArrayList<>();
                    for (String path : paths) {
                        try {
                            ScanResult r = JSON.parseObject(FileManager.readFileString(path), ScanResult.class);
                            results.add(r);
                            // A backup result_bak.json is written beside result.json only when
                            // none exists, so it keeps the content from before the first combine
                            // and later runs do not overwrite it.
                            String backupPath = path.replace(".json", "_bak.json");
                            if (!new File(backupPath).exists()) {
                                FileManager.writeFile(JSON.toJSONString(r), backupPath);
                            }
                        } catch (Exception e) {
                            // One missing or unreadable result aborts the whole combine with null,
                            // before any file is rewritten.
                            UclLog.error("StationCompare", "[compareResultsByPath] no such file:" + path);
                            UclLog.error("StationCompare", "[compareResultsByPath] error:" + e.getMessage());
                            e.printStackTrace();
                            results = null;
                            break;
                        }
                    }
                    if (results != null) {
                        if (results.size() == 1) {
                            // A single result is returned unchanged apart from the id suffixes.
                            UclLog.error("StationCompare", "[compareResultsByPath] only one result!");
                        } else {
                            // 每个图纸墙体保留匹配分数最高的任务
                            Map<String, ValueEntry> bestMap = new TreeMap<>();
                            // For each drawMapId the first pass keeps the task with the highest
                            // matchScore. E.g. task A scores 0.8 and task B 0.9 on wall W1, so W1
                            // maps to {B, 0.9}; walls without a drawMapId are not entered.
                            for (ScanResult r : results) {
                                for (MeasuerObject wall : r.data.walls) {
                                    if (wall.drawMapId != null) {
                                        ValueEntry best = bestMap.get(wall.drawMapId);
                                        // The strict comparison means ties go to the earlier
                                        // result in the list: A 0.8 then B 0.8 leaves W1 with A.
                                        if (best == null || wall.matchScore > best.value) {
                                            ValueEntry valueEntry = new ValueEntry();
                                            valueEntry.key = r.unreTaskId;
                                            valueEntry.value = wall.matchScore;
                                            bestMap.put(wall.drawMapId, valueEntry);
                                        }
                                    }
                                }
                            }
                            // The map is keyed by task id; each list of ids is matched below
                            // against ceiling ids and against the two wall references of room
                            // measurements whose id is "6".
                            Map<String, List<String>> needRemoveMap = StationUtils.getNeedRemoveCeilings(results);
                            List<ScanResult> changed = new ArrayList<>();
                            for (int i = 0; i < results.size(); i++) {
                                ScanResult current = results.get(i);
                                boolean hasChanged = false;
                                // Walls are removed from the end backwards so remove(k) does not
                                // shift walls still to be checked.
                                for (int k = current.data.walls.size() - 1; k >= 0; k--) {
                                    MeasuerObject wall = current.data.walls.get(k);
                                    // Walls without a drawMapId are always removed, since no best
                                    // task can claim them.
                                    if (wall.drawMapId == null) {
                                        current.data.walls.remove(k);
                                        UclLog.error("StationCompare", "[deleteByBestMatchScore] taskId:" + current.unreTaskId + " deleteWall:" + wall.id);
                                        hasChanged = true;
                                    } else {
                                        // best is never null here: the first pass saw every wall
                                        // with a non-null drawMapId in these same results.
                                        ValueEntry best = bestMap.get(wall.drawMapId);
                                        // A wall survives only in the best task and only with a
                                        // score not below the best one; in the A 0.8, B 0.9
                                        // example A's W1 is removed and B's kept.
                                        if (best.key.equals(current.unreTaskId) && !(wall.matchScore < best.value)) {
                                            continue;
                                        }
                                        UclLog.info("StationCompare", "[deleteByBestMatchScore] mappingIds:" + JSON.toJSONString(wall.mappingIds));
                                        // Mapping keys listed by a removed wall are dropped from
                                        // the task's mapping, as deleteWallData does.
                                        if (wall.mappingIds != null && wall.mappingIds.size() > 0) {
                                            for (String mappingId : wall.mappingIds) {
                                                UclLog.info("StationCompare", "[deleteByBestMatchScore] delete id:" + mappingId);
                                                if (current.mapping.containsKey(mappingId)) {
                                                    UclLog.info("StationCompare", "[deleteByBestMatchScore] delete2 id:" + mappingId);
                                                    current.mapping.remove(mappingId);
                                                }
                                            }
                                        }
                                        UclLog.error("StationCompare", "[deleteByBestMatchScore] taskId:" + current.unreTaskId + " deleteWall:" + wall.id);
                                        current.data.walls.remove(k);
                                        hasChanged = true;
                                    }
                                }
                                String content;
                                // A task listed in needRemoveMap is counted as changed and
                                // rewritten even when none of its items match the listed ids.
                                if (needRemoveMap.containsKey(current.unreTaskId)) {
                                    List<String> removeList = needRemoveMap.get(current.unreTaskId);
                                    // A room measurement is removed when either of its two wall
                                    // references is in the list; the inner break stops after one
                                    // removal so the same index is not removed twice.
                                    for (int k = current.data.room.measurements.size() - 1; k >= 0; k--) {
                                        Measurement measurement = current.data.room.measurements.get(k);
                                        if ("6".equals(measurement.id) && measurement.walls != null && measurement.walls.size() == 2) {
                                            for (int m = 0; m < removeList.size(); m++) {
                                                if (removeList.get(m).equals(measurement.walls.get(0)) || removeList.get(m).equals(measurement.walls.get(1))) {
                                                    current.data.room.measurements.remove(k);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    for (int k = current.data.ceiling.size() - 1; k >= 0; k--) {
                                        for (int m = 0; m < removeList.size(); m++) {
                                            if (removeList.get(m).equals(current.data.ceiling.get(k).id)) {
                                                current.data.ceiling.remove(k);
                                                break;
                                            }
                                        }
                                    }
                                    UclLog.error("StationCompare", "[deleteByBestMatchScore] " + current.unreTaskId + " has Changed");
                                    changed.add(current);
                                    content = JSON.toJSONString(current);
                                } else {
                                    // Tasks with no removed wall and no ceiling list are left out
                                    // of the answer and their files are not rewritten.
                                    if (!hasChanged) {
                                        continue;
                                    }
                                    UclLog.error("StationCompare", "[deleteByBestMatchScore] " + current.unreTaskId + " has Changed");
                                    changed.add(current);
                                    content = JSON.toJSONString(current);
                                }
                                // paths.get(i) is the file this result was read from, because
                                // results and paths share the same order.
                                FileManager.writeFile(content, paths.get(i));
                            }
                            // Only changed results are returned; when no wall was removed and no
                            // task was listed the answer is an empty JSON array.
                            results = changed;
                        }
                    }
                }
            }
            if (results == null) {
                return null;
            }
        } else {
            // Other draw types delegate to StationUtils.combineResults, which gives one merged
            // result or null.
            ScanResult combined = StationUtils.combineResults(regionList, extrasList);
            if (combined == null) {
                return null;
            }
            results.add(combined);
        }
        // Every returned result gets the same id suffixes as getScanResult, after all file writes,
        // so the rewritten files keep the ids as they were read.
        for (int i = 0; i < results.size(); i++) {
            results.get(i).unreTaskId = results.get(i).unreTaskId + "_" + UnreTools.getUniqueId(results.get(i).unreTaskId, true);
            results.get(i).mergeId = results.get(i).mergeId + "_" + UnreTools.getUniqueId(results.get(i).mergeId, true);
        }
        return JSON.toJSONString(results);
    }


}
