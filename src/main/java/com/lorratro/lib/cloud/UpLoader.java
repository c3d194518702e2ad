/*
 * Uploads locally stored scan results to the cloud on a background thread and reports progress to
 * a listener. upload starts UploadRunnable, which reads pending regions from the task_info table,
 * sorts them by scan start time, and passes each one to uploadRegion. uploadRegion zips the scan
 * folder, optionally uploads and reports the zip, publishes the measurements and calls
 * uploadOldIds; on success it deletes the region's row and folder. After the regions, pending
 * feature files and cache files are uploaded, and onUpLoadFinish clears the isUploading flag that
 * keeps a second pass from starting while one runs.
 */
package com.lorratro.lib.cloud;

import app.aliyun.StationUtils;
import app.cloud.request.BimRequest;
import app.cloud.request.CloudException;
import app.cloud.request.CloudRequest;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;
import app.logging.UclLog;
import app.tasks.UnreTools;

import android.content.Context;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.callback.OnUpLoaderListener;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.UnreRescanData;
import com.lorratro.lib.api.common.outdata.MeasuerObject;
import com.lorratro.lib.api.common.outdata.MeasureValue;
import com.lorratro.lib.api.common.outdata.Measurement;
import com.lorratro.lib.api.common.outdata.ScanResult;
import com.lorratro.lib.http.consts.HttpResult;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UpLoader {

    /**
     * Runs one full upload pass; upload creates a new instance for each pass and runs it on its
     * own thread, working on the outer instance's fields and the DbUtils database handles.
     */
    public class UploadRunnable implements Runnable {

        /**
         * Regions that fail stay in the database and on disk, so a later pass picks them up again;
         * a failing query is logged and treated as no pending regions.
         */
        @Override
        public void run() {
            UclLog.info("tools.db.DBUtils", "[queryUnloadRegions] start");
            List<UnreMeasurementRegion> regions;
            // Without an open database helper there is nothing to read, so no regions are
            // uploaded, but the feature and cache uploads below still run.
            if (DbUtils.helper == null) {
                regions = new ArrayList<UnreMeasurementRegion>();
            } else {
                List<UnreMeasurementRegion> queried = new ArrayList<UnreMeasurementRegion>();
                try {
                    // Every row of task_info is a pending region; uploadRegion removes a row
                    // through deleteRegionsByUnreId once the region is uploaded or its scan folder
                    // is gone.
                    Cursor cursor = DbUtils.readDb.rawQuery("select * from task_info", new String[0]);
                    UclLog.info("tools.db.DBUtils", "[queryUnloadRegions] count:" + cursor.getCount());
                    while (cursor.moveToNext()) {
                        UnreMeasurementRegion region = new UnreMeasurementRegion();
                        region.unreId = cursor.getString(cursor.getColumnIndex("unreId"));
                        region.pointId = cursor.getString(cursor.getColumnIndex("pointId"));
                        region.projectId = cursor.getString(cursor.getColumnIndex("projectId"));
                        region.buildingId = cursor.getString(cursor.getColumnIndex("buildingId"));
                        region.suiteId = cursor.getString(cursor.getColumnIndex("suiteId"));
                        region.floorId = cursor.getString(cursor.getColumnIndex("floorId"));
                        region.stageId = cursor.getString(cursor.getColumnIndex("stageId"));
                        region.opRole = cursor.getString(cursor.getColumnIndex("opRole"));
                        queried.add(region);
                    }
                    cursor.close();
                    regions = queried;
                } catch (Exception e) {
                    UclLog.error("tools.db.DBUtils", "[queryUnloadRegions] sql:" + "select * from task_info");
                    UclLog.error("tools.db.DBUtils", "[queryUnloadRegions] error:" + e.getMessage());
                    e.printStackTrace();
                    regions = new ArrayList<UnreMeasurementRegion>();
                }
            }
            UclLog.info(TAG, "[UpLoadRunnable]upload count:" + regions.size());
            int failcount = 0;
            boolean result = true;
            // Uploads go oldest scan first; orderByScanTime explains where regions without a
            // readable start time are placed.
            regions = orderByScanTime(regions);
            for (int i = 0; i < regions.size(); i++) {
                UnreMeasurementRegion region = regions.get(i);
                boolean success = uploadRegion(region);
                UclLog.info(TAG, "[UpLoadRunnable]upload unreId:" + region.unreId);
                UclLog.info(TAG, "[UpLoadRunnable]upload success" + success);
                // Progress uses a 1-based position, so with 3 regions the listener sees 1/3, 2/3
                // and 3/3, each with the region serialized as JSON.
                onUpLoad(success, i + 1, regions.size(), JSON.toJSONString(region));
                // A failure does not stop the loop; later regions are still tried, and failcount
                // ends as the number of regions that returned false.
                if (success == false) {
                    failcount += 1;
                    result = false;
                }
            }
            // id_info is cleared only when no region failed, which also holds when there were no
            // regions at all; any failure keeps it for the next pass.
            if (failcount == 0) {
                UclLog.info("tools.db.DBUtils", "[deleteIdinfo] start ");
                if (DbUtils.helper != null) {
                    try {
                        DbUtils.writeDb.execSQL("delete from id_info");
                    } catch (Exception e) {
                        UclLog.error("tools.db.DBUtils", "[deleteIdinfo] sql:" + "delete from id_info");
                        UclLog.error("tools.db.DBUtils", "[deleteIdinfo] error:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // Feature and cache uploads run whatever the region outcome, and their results are
            // only logged; they change neither result nor failcount.
            UclLog.info(TAG, "[UpLoadRunnable]uploadFeatures res:" + uploadFeatures());
            UclLog.info(TAG, "[UpLoadRunnable]uploadptsens res:" + uploadptsens());
            // Must be the last step, since it clears isUploading and so lets upload start another
            // pass.
            onUpLoadFinish(result, failcount);
        }
    }

    // 最大尝试压缩个数
    public static final int COMPRESS_MAX_COUNT = 3;

    /**
     * 打印标签
     */
    private static final String TAG = "UpLoader";

    /**
     * 上下文对象
     */
    private Context context;

    /**
     * 回调函数
     */
    private WeakReference<OnUpLoaderListener> callback;

    /**
     * 线程的线程对象
     */
    private Thread uploadThread;

    /**
     * 是否正在上传
     */
    private boolean isUploading = false;

    /**
     * Sent as app_version in issue reports and passed to the process-exception upload; the null
     * check in uploadRescanToBIM only skips that field.
     */
    private String appVersion = "";


    /**
     * Only stores the context, which uploadRescanToBIM and uploadptsens hand to the upload
     * helpers; nothing starts until upload is called.
     */
    public UpLoader(Context context) {
        this.context = context;
    }

    /**
     * Forwards progress only while the listener is still reachable through the weak reference;
     * once it has been collected, progress is dropped without notice.
     */
    private void onUpLoad(boolean isSuccess, int uploadCount, int regionCount, String information) {
        if (callback != null && callback.get() != null) {
            callback.get().onUpLoad(isSuccess, uploadCount, regionCount, information);
        }
    }

    /**
     * isUploading is cleared before the listener runs, so a listener that calls upload from
     * onUpLoadFinish gets a new pass rather than false. The log is flushed whether or not a
     * listener exists.
     */
    private void onUpLoadFinish(boolean isSuccess, int failCount) {
        isUploading = false;
        if (callback != null && callback.get() != null) {
            UclLog.info(TAG, "[onUpLoadFinish] isSuccess:" + isSuccess);
            UclLog.info(TAG, "[onUpLoadFinish] failCount:" + failCount);
            callback.get().onUpLoadFinish(isSuccess, failCount);
        } else {
            UclLog.info(TAG, "[onUpLoadFinish] no callback");
        }
        UclLog.flush();
    }

    /**
     * Returns tagged regions (those whose step_env.txt yields a parsable scan_start_time) in
     * ascending time order, followed by all untagged regions in their query order. For example A
     * at 10:05, B with no file and C at 09:00 come back as C, A, B. Lists with fewer than two
     * entries are returned unchanged.
     */
    private List<UnreMeasurementRegion> orderByScanTime(List<UnreMeasurementRegion> regions) {
        if (regions.size() < 2) {
            return regions;
        }
        // Dates are keyed by unreId, so two regions sharing an unreId both sort by whichever date
        // was parsed last.
        Map<String, Date> tag_dates = new HashMap<String, Date>();
        List<UnreMeasurementRegion> tag_regions = new ArrayList<UnreMeasurementRegion>();
        List<UnreMeasurementRegion> no_tag_regions = new ArrayList<UnreMeasurementRegion>();
        for (int i = 0; i < regions.size(); i++) {
            UnreMeasurementRegion region = regions.get(i);
            String envfilepath = FileManager.rootDir + "/" + region.stageId + "/scans/" + region.unreId + "/step_env.txt";
            File envfile = new File(envfilepath);
            if (envfile.exists()) {
                String envstr = FileManager.readFileString(envfilepath);
                try {
                    // An empty, malformed or incomplete step_env.txt leaves the scan untagged.
                    JSONObject jobj = JSON.parseObject(envstr);
                    String scan_start_time = jobj.getString("scan_start_time");
                    // The pattern has no time zone, so times are read in the device's default
                    // zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    tag_dates.put(region.unreId, sdf.parse(scan_start_time));
                    tag_regions.add(region);
                } catch (Exception e) {
                    no_tag_regions.add(region);
                }
            } else {
                no_tag_regions.add(region);
            }
        }
        // A plain bubble sort that swaps only when the earlier entry is strictly later, so regions
        // with equal times keep their original order.
        if (tag_regions.size() > 1) {
            for (int i = 0; i < tag_regions.size() - 1; i++) {
                for (int j = 0; j < tag_regions.size() - 1; j++) {
                    Date a = tag_dates.get(tag_regions.get(j).unreId);
                    Date b = tag_dates.get(tag_regions.get(j + 1).unreId);
                    if (a.getTime() > b.getTime()) {
                        UnreMeasurementRegion region = tag_regions.get(j);
                        tag_regions.set(j, tag_regions.get(j + 1));
                        tag_regions.set(j + 1, region);
                    }
                }
            }
        }
        tag_regions.addAll(no_tag_regions);
        return tag_regions;
    }

    /**
     * 上传要素结果
     *
     * @return 上传结果
     */
    private boolean uploadFeatures() {
        // Each feature_info row names a stage whose tags.json awaits upload. The result is true
        // only when every listed stage was uploaded, and it is also true when there is nothing to
        // upload.
        UclLog.info("tools.db.DBUtils", "[getFeatures]");
        ArrayList<String> stageIds = new ArrayList<String>();
        if (DbUtils.helper != null) {
            try {
                Cursor cursor = DbUtils.readDb.rawQuery("select * from feature_info", new String[0]);
                while (cursor.moveToNext()) {
                    stageIds.add(cursor.getString(cursor.getColumnIndex("stageId")));
                }
                cursor.close();
            } catch (Exception e) {
                UclLog.error("tools.db.DBUtils", "[updateFeature] sql:" + "select * from feature_info");
                UclLog.error("tools.db.DBUtils", "[updateFeature] error:" + e.getMessage());
                e.printStackTrace();
            }
            UclLog.info("tools.db.DBUtils", "[getFeatures] size:" + stageIds.size());
        }
        boolean result = true;
        for (String stageId : stageIds) {
            String featurePath = FileManager.rootDir + "/" + stageId + "/tags.json";
            UclLog.info(TAG, "[uploadFeatures] path:" + featurePath);
            File featurefile = new File(featurePath);
            // A row whose file is gone can never succeed, so it is deleted, yet the pass still
            // reports false.
            if (!featurefile.exists()) {
                UclLog.error(TAG, "[uploadFeatures] feature not exist path:" + featurePath);
                result = false;
                DbUtils.deleteFeature(stageId);
                continue;
            }
            String feature = FileManager.readFileString(featurePath);
            BimRequest bimRequest = new BimRequest();
            HttpResult rspResult = bimRequest.uploadFeature(stageId, feature);
            // Only a confirmed upload removes the row; a failed request leaves it for the next
            // pass.
            if (rspResult.getResult()) {
                DbUtils.deleteFeature(stageId);
            } else {
                result = false;
                UclLog.error(TAG, "[uploadFeatures] fail:" + rspResult.getReason());
            }
        }
        return result;
    }

    /**
     * Sends the points of a rescan's earlier measurements to the BIM service and saves what the
     * service returns as rootDir/stageid/rescans/taskid.old. The steps run in order (parse, post,
     * download, write), and the first failing step returns false, so false can follow a successful
     * post.
     */
    public static boolean uploadOldIds(String stageid, String taskid, String result_json_path) {
        String result_str = FileManager.readFileString(result_json_path);
        ScanResult result;
        try {
            result = JSON.parseObject(result_str, ScanResult.class);
        } catch (Exception e) {
            UclLog.error(TAG, "[uploadOldIds] format result error:" + e.getMessage());
            return false;
        }

        UnreRescanData rescanData = new UnreRescanData();

        rescanData.oldIds = new ArrayList<MeasureValue>();
        // Only measurements with one of these three ids contribute points, gathered from every
        // wall in order; measurements with null points are skipped.
        for (MeasuerObject wall : result.data.walls) {
            List<Measurement> measurements = wall.measurements;
            for (Measurement measurement : measurements) {
                if (measurement.id.equals("78") ||
                        measurement.id.equals("907") ||
                        measurement.id.equals("910")) {
                    if (measurement.points != null) {
                        rescanData.oldIds.addAll(measurement.points);
                    }
                }
            }
        }
        BimRequest bimRequest = new BimRequest();
        // roomcontour.xml is read from the same folder as the result file.
        String path = new File(result_json_path).getParent() + "/roomcontour.xml";
        rescanData.xmlData = FileManager.readFileString(path);
        rescanData.pointCoordinate = result.pointCoordinate;
        rescanData.mapping = result.mapping;
        rescanData.drawing_outline = result.drawing_outline;
        String rescanJson = JSON.toJSONString(rescanData);
        HttpResult<String> uploadResult;
        UclLog.info("BimRequest", "[uploadOldIds] stageId:" + stageid);
        UclLog.info("BimRequest", "[uploadOldIds] taskId:" + taskid);
        // The request body is a JSON object whose oldIds value is itself the serialized rescan
        // data, a JSON string nested inside JSON.
        Map<String, String> params = new HashMap<>();
        params.put("stageId", stageid);
        params.put("taskId", taskid);
        params.put("oldIds", rescanJson);
        try {
            String url = AppConfig.businessConfig.BIMUrl + "/uploadOldIds";
            String param = JSON.toJSONString(params);
            String res = BimRequest.doPost(url, param);
            UclLog.info("BimRequest", "[uploadOldIds] result:" + res);
            // Any response that arrives without an exception counts as success; its content is
            // only logged, not checked.
            uploadResult = new HttpResult<>(true, "", res);
        } catch (CloudException e) {
            UclLog.error("BimRequest", "[uploadOldIds] CloudeException error:" + e.getMessage());
            uploadResult = new HttpResult<>(false, e.getMessage());
        } catch (Exception e) {
            uploadResult = new HttpResult<>(false, e.getMessage());
            UclLog.error("BimRequest", "[uploadOldIds] error:" + e.getMessage());
            e.printStackTrace();
        }
        if (!uploadResult.getResult()) {
            UclLog.error(TAG, "[uploadOldIds] uploadOldIds fail:" + uploadResult.getReason());
            return false;
        }
        // The download is keyed only by taskid and runs only after the post succeeded.
        HttpResult<String> downloadResult = bimRequest.downloadOldIds(taskid);
        if (!downloadResult.getResult()) {
            UclLog.error(TAG, "[uploadOldIds] downloadOldIds fail:" + downloadResult.getReason());
            return false;
        }

        String filepath = FileManager.rootDir + "/" + stageid + "/rescans/" + taskid + ".old";
        boolean success = FileManager.writeFile(downloadResult.getData(), filepath);
        if (!success) {
            UclLog.error(TAG, "[uploadOldIds] writeFile fail:" + filepath);
            return false;
        }
        return true;
    }

    /**
     * 上传地图
     *
     * @param region 要上传的点位或区域
     * @return 上传结果
     */
    private boolean uploadRegion(UnreMeasurementRegion region) {
        // Returns true only after the measurements and old ids were accepted; then the region's
        // row and its whole scan folder are deleted. An exception thrown anywhere, for example
        // when a required key is missing, is logged and gives false, which keeps the files for a
        // retry.
        try {
            String rescanFilePath = FileManager.rootDir + "/" + region.stageId + "/scans" + "/" + region.unreId;
            File folder = new File(rescanFilePath);
            // A region without a scan folder cannot be uploaded, so its row is dropped and it
            // counts as a failure of this pass.
            if (!folder.exists()) {
                UclLog.info(TAG, "[uploadRegion] no such dir:" + rescanFilePath);
                DbUtils.deleteRegionsByUnreId(region.unreId);
                return false;
            }
            // The zip is written inside the scan folder, so the final deleteDir removes it as
            // well.
            String zippath = rescanFilePath + "/" + region.unreId + ".zip";
            File[] files = folder.listFiles();
            List<File> allFile = new ArrayList<File>();
            for (File file : files) {
                // Matching uses contains, so any name holding .jpg or one of the three file names
                // is packed, for example photo.jpg.tmp as well as photo.jpg; every other file in
                // the folder is left out.
                if (file.getName().contains(".jpg") || file.getName().contains("result.json") || file.getName().contains("roomcontour.xml") || file.getName().contains("region.json")) {
                    allFile.add(file);
                }
            }

            int compressCount = 0; // 压缩尝试次数
            String debugUrl = null; // 上传的调试文件的网络地址 -- 如果为空的话 不关联上传 BIM
            boolean isSuccess = false;
            // Each IOException counts as one attempt; with COMPRESS_MAX_COUNT at 3, the third
            // failure ends the loop with isSuccess false, so at most three zip attempts are made.
            while (true) {
                try {
                    FileManager.zipFiles(allFile, new File(zippath));
                    isSuccess = true;
                    break;
                } catch (IOException e) {
                    UclLog.error(TAG, "[uploadRegion] zipFiles fail:" + e.getMessage());
                    compressCount++;
                    UclLog.error(TAG, "[uploadRegion] retry_count:" + compressCount);
                    if (compressCount >= COMPRESS_MAX_COUNT) {
                        isSuccess = false;
                        break;
                    }
                }
            }

            if (isSuccess) {
                DbUtils.getCompanyId();
                UclLog.info(TAG, "[uploadRegion] businessConfig:" + JSON.toJSONString(AppConfig.businessConfig));

                String resultJsonPath = rescanFilePath +"/result.json";
                String resultJson = FileManager.readFileString(resultJsonPath);
                JSONObject resultJsonObj = JSON.parseObject(resultJson);
                JSONObject step_env_obj = JSON.parseObject(FileManager.readFileString(rescanFilePath+"/step_env.txt"));

                // getInteger gives an Integer, so a missing key fails when it is unboxed, and the
                // outer catch turns that into false.
                int steps_with_prev_task = step_env_obj.getInteger("steps_with_prev_task");
                // Both optional result values are copied into step_env_obj, which is sent along
                // with the measurements.
                if (resultJsonObj.containsKey("credibility")) {
                    Double scan_match_score = resultJsonObj.getDoubleValue("credibility");
                    step_env_obj.put("scan_match_score", scan_match_score);
                }
                if (resultJsonObj.containsKey("device_position_offset")) {
                    Double device_position_offset = resultJsonObj.getDoubleValue("device_position_offset");
                    step_env_obj.put("device_position_offset", device_position_offset);
                }

                // Negative step counts are clamped and the value is stored as a string: -2 becomes
                // "0" and 7 becomes "7".
                step_env_obj.put("steps_with_prev_task", steps_with_prev_task < 0 ? "0" : "" + steps_with_prev_task);

                JSONArray aisle_info = JSON.parseArray(FileManager.readFileString(rescanFilePath+"/measurementItem.json"));
                // Without a mergeId in result.json, the region's own unreId is used.
                String merge_id = resultJsonObj.get("mergeId") == null ? region.unreId : resultJsonObj.get("mergeId").toString();

                JSONObject regionObj = null;
                String pointDesc = null;
                // region.json is optional: when it is absent or unreadable, pointDesc stays null
                // and no rescan file is reported.
                String regionJson = FileManager.readFileString(rescanFilePath + "/region.json");
                if (regionJson != null) {
                    try {
                        regionObj = JSON.parseObject(regionJson);
                        pointDesc = regionObj.getString("pointDesc");
                    } catch (Exception e) {
                        pointDesc = null;
                    }
                }

                // fileItems stays empty and debugUrl stays null unless rescan upload is enabled
                // and region.json parsed; the measurement upload and uploadTask then get no file
                // link.
                JSONArray fileItems = new JSONArray();
                if (AppConfig.businessConfig.uploadRescanFiles && regionObj != null) {

                    // 如果上传到 BIM,则要关联上传 BIM
                    int upload_oss_count = 0;
                    // This loop is left when uploadRescanToBIM returns a URL. Like the measurement
                    // upload below, the fourth failure returns false and the region stays for the
                    // next pass.
                    while (true) {
                        // Each retry uploads the zip and sends the report again, since
                        // uploadRescanToBIM returns null when either step fails.
                        debugUrl = uploadRescanToBIM(zippath, regionObj, "数据采集[正常上传]", resultJsonObj.getString("deviceVersion"), resultJsonObj.getString("deviceId"));
                        UclLog.info(TAG, "[uploadRegion] oss_path:" + debugUrl);
                        if (debugUrl != null) {
                            JSONObject originJsonObj = new JSONObject();
                            originJsonObj.put("file_type", "rescan");
                            originJsonObj.put("file_url", debugUrl);
                            fileItems.add(originJsonObj);
                            break;
                        }
                        else {
                            UclLog.error(TAG, "[uploadRegion] upload OSS Fail count:" + upload_oss_count);
                            // 重试 COMPRESS_MAX_COUNT 次后放弃
                            if (upload_oss_count >= COMPRESS_MAX_COUNT) {
                                return false;
                            }
                            upload_oss_count++;
                        }
                    }
                }

                UclLog.info(TAG, "[uploadRegion]<<<<<<<<<<<<<<<pointDesc:" + pointDesc);
                int upload_measurement_count = 0; // 发布测量结果尝试次数
                boolean uploadResult;
                // The counter is checked before it is incremented, so uploadMeasurementResult is
                // tried four times, with counts 0 to 3, before false is returned. The deviceId,
                // deviceVersion, scan_finish_time and ispass keys must exist, since toString on a
                // missing one throws.
                while(true) {
                    uploadResult = CloudRequest.uploadMeasurementResult(region,
                            resultJsonObj.get("deviceId").toString(),
                            resultJsonObj.get("deviceVersion").toString(),
                            step_env_obj.get("scan_finish_time").toString(),
                            fileItems, aisle_info, step_env_obj, resultJsonObj.get("ispass").toString(),
                            merge_id, pointDesc);
                    UclLog.info(TAG, "[uploadRegion] upload_res:" + uploadResult);

                    if (uploadResult == true) {
                        break;
                    } else {
                        UclLog.error(TAG, "[uploadRegion] upload measurements fail :" + upload_measurement_count);
                        if (upload_measurement_count >= COMPRESS_MAX_COUNT) {
                            return false;
                        }
                        upload_measurement_count++;
                    }
                }

                // Runs only after the measurements were accepted; if it fails, the region is kept
                // and the next pass repeats the measurement upload too.
                boolean res = uploadOldIds(region.stageId, region.unreId, resultJsonPath);
                if (!res) {
                    UclLog.error(TAG, "[uploadRegion] uploadOldIds fail!!!");
                    return false;
                }

                // A failed uploadTask is only logged: the region is still deleted and counted as a
                // success.
                HttpResult<String> bimResult = BimRequest.uploadTask(resultJson, regionJson, debugUrl);
                if (bimResult.getResult() == false) {
                    UclLog.error(TAG, "[uploadRegion] BimRequest uploadTask fail taskId:" + region.unreId);
                }

                // 删除扫描文件
                DbUtils.deleteRegionsByUnreId(region.unreId);
                FileManager.deleteDir(folder);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            UclLog.error(TAG, "[uploadRegion] error:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads the zip as a debug file, then reports it through reportIssues with details from
     * region.json. Returns the uploaded file's address only when both steps succeed, and null
     * otherwise.
     */
    private String uploadRescanToBIM(String zippath, JSONObject regionObj, String abnormal_describe, String deviceVersion, String deviceNumber) {
        UclLog.error(TAG, "[uploadRescanToBIM] start");

        String debugUrl = StationUtils.uploadDebugFile(context, zippath);
        if (debugUrl == null) {
            UclLog.error(TAG, "[uploadRescanToBIM] uploadDebugInfo Fail!!!");
            return debugUrl;
        }

        // A TreeMap keeps the parameters sorted by key. Optional region fields are added only when
        // present, while building, storey, point_id and layout are always put, even if null.
        TreeMap<String, String> paramsMap = new TreeMap<>();
        if (regionObj.getString("regionDesc") != null) {
            paramsMap.put("project_name", regionObj.getString("regionDesc"));
        }
        if (regionObj.getString("stageId") != null) {
            paramsMap.put("stage_name", regionObj.getString("stageId"));
        }
        if (regionObj.getString("category") != null) {
            paramsMap.put("category", regionObj.getString("category"));
        }
        paramsMap.put("building", regionObj.getString("buildingId"));
        paramsMap.put("storey", regionObj.getString("floorId"));
        paramsMap.put("point_id", regionObj.getString("pointId"));
        paramsMap.put("layout", regionObj.getString("suiteId"));
        if (regionObj.getString("drawId") != null) {
            paramsMap.put("drawing_id", regionObj.getString("drawId"));
        }
        // The report links to a download URL built from the uploaded address, while the caller
        // receives the raw address.
        paramsMap.put("point_cloud_url", StationUtils.buildDebugDownloadUrl(debugUrl));
        paramsMap.put("abnormal_describe", abnormal_describe);
        if (regionObj.getString("opRole") != null) {
            paramsMap.put("upload_person", regionObj.getString("opRole"));
        }
        paramsMap.put("system", "android");
        if (appVersion != null) {
            paramsMap.put("app_version", appVersion);
        }
        paramsMap.put("sdk_version", "1.12.29");
        paramsMap.put("device_software_version", deviceVersion);
        paramsMap.put("device_number", deviceNumber);

        HttpResult<String> busReqResult = CloudRequest.reportIssues(paramsMap);
        if (!busReqResult.getResult()) {
            UclLog.error(TAG, "[uploadRescanToBIM] reportIssues Fail:" + busReqResult.getReason());
            return null;
        } else {
            UclLog.error(TAG, "[uploadRescanToBIM] end");
            return debugUrl;
        }
    }

    /**
     * 上传流程异常
     */
    private boolean uploadptsens() {
        // Each file in the cache directory is uploaded as a process exception report; a missing
        // directory gives false and an empty one gives true.
        File PTSDIR = new File(FileManager.cacheDir);
        if (!PTSDIR.exists()) {
            UclLog.error(TAG, "[uploadptsens] PTSENDIR not exist");
            return false;
        }
        boolean result = true;
            // A failed file does not stop the loop, and the result is false if any file failed.
            // Files are not deleted here.
            for (File file: PTSDIR.listFiles()) {
                boolean res = UnreTools.uploadTaskInfomations(context, file.getPath(), appVersion, "流程异常[自动上传]", null, null, null);
                if (res == false) {
                    UclLog.error(TAG, "[uploadptsens] uploadTaskInfomations fail:" + file.getPath());
                    result = false;
                }
            }
        return result;
    }

    /**
     * Returns false without starting anything while a pass is running. Otherwise it starts a new
     * thread and returns true at once, with results arriving through the listener. A null callback
     * keeps any listener from an earlier call.
     */
    public boolean upload(OnUpLoaderListener callback) {
        UclLog.info(TAG, "[upload] start");
        if (isUploading) {
            UclLog.info(TAG, "[upload] uploading");
            return false;
        }
        if (callback != null) {
            this.callback = new WeakReference<OnUpLoaderListener>(callback);
        }
        // The flag is set before the thread starts, so a second call made right away already sees
        // it.
        isUploading = true;
        uploadThread = new Thread(new UploadRunnable());
        uploadThread.start();
        return true;
    }
}
