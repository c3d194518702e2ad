/*
 * Downloads the data for one stage on a background thread and stores it in the local database and
 * under FileManager.rootDir/<stageId>. download records the stage and draw ids and starts a
 * DownloadRunnable. The runnable fetches the project profile with retries, then writes company,
 * OTA, measurement-rule and business-config data, and fetches draw files, rescan files, old-task
 * files and wall features in that order. It reports progress from 10 to 100 to a weakly held
 * listener. Each return path of the runnable, and any caught exception, ends in onDownLoadFinish,
 * which clears isDownloading so another download can be started.
 */
package com.lorratro.lib.cloud;

import app.aliyun.StationUtils;
import app.cloud.request.BimRequest;
import app.cloud.request.CloudException;
import app.cloud.request.CloudRequest;
import app.cloud.request.StringListType;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;
import app.logging.UclLog;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.callback.OnDownLoadListener;
import com.lorratro.lib.api.common.FeatureData;
import com.lorratro.lib.api.common.OTAInfo;
import com.lorratro.lib.api.common.UnreFeature;
import com.lorratro.lib.cloud.download.DownLoadParam;
import com.lorratro.lib.cloud.download.DownLoadResult;
import com.lorratro.lib.cloud.download.DrawerInfo;
import com.lorratro.lib.cloud.download.MeasureRuler;
import com.lorratro.lib.cloud.download.MeasureStage;
import com.lorratro.lib.cloud.download.RescanInfo;
import com.lorratro.lib.http.consts.HttpResult;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class DownLoader {

    private static final String TAG = "DownLoader";

    /**
     * Codes passed to onDownLoadFinish: the failed step picks the code, and 0 means every step
     * reported success.
     */
    private static final int ERROR_UNKONW = 1002;
    private static final int ERROR_NOT_INIT = 1003;
    private static final int ERROR_GET_INFO = 1004;
    private static final int ERROR_DOWNLOAD_RESCAN = 1005;
    private static final int ERROR_DOWNLOAD_OLD = 1006;
    private static final int ERROR_DOWNLOAD_DRAW = 1001;
    private static final int DOWNLOAD_SUCCESS = 0;

    /**
     * Progress weights: rules 10, draws 50 and rescans 40 add up to 100. When there are no
     * rescans, the draw step takes the rescan share as well.
     */
    private static final int DOWNLOAD_RULERSPROCESS = 10;
    private static final int DOWNLOAD_QUERY_PROCESS = 10;
    private static final int DOWNLOAD_DRAW_PROCESS = 50;
    /**
     * Each retry loop makes up to DOWNLOAD_RETRY_COUNT + 1 attempts: with 3, the counter runs 0,
     * 1, 2, 3, and a failure at 3 ends the loop, so there are four tries in all.
     */
    private static final int DOWNLOAD_RETRY_COUNT = 3;
    private static final int DOWNLOAD_RESCAN_PROCESS = 40;
    /**
     * The listener is held weakly, so once it has been collected, progress and finish events are
     * only logged.
     */
    private WeakReference<OnDownLoadListener> callback;
    private Thread downloadThread;
    private String projectId;

    private String stageId;
    private String[] drawIds;
    /**
     * Set by download and cleared by onDownLoadFinish; it keeps a second download from starting
     * while the thread runs.
     */
    private boolean isDownloading = false;
    private Context context;
    /**
     * Runs the whole download on the thread started by download, reading the stageId, drawIds and
     * context fields of the enclosing DownLoader.
     */
    public class DownloadRunnable implements Runnable{

        @Override
        public void run() {

            try{
                // Without an access key no request can be made, so the run ends at once with
                // ERROR_NOT_INIT.
                if (AppConfig.accessKey == null){
                    onDownLoadFinish(false,ERROR_NOT_INIT);
                    return;
                }

                DownLoadParam in_param = new DownLoadParam();
                in_param.stageId = stageId;
                // The draw ids are sent as a JSON array string inside the JSON request body.
                in_param.draws = JSON.toJSONString(drawIds);

                HttpResult<DownLoadResult> response = null;
                boolean res = false;
                int loop_count = 0;

                UclLog.info(TAG, "[CloudRequest.Download] start");

                // Retries the profile request; after four failed attempts res stays false and the
                // run ends with ERROR_GET_INFO.
                do {
                    response = CloudRequest.downloadProjectProfiles(AppConfig.accessKey,AppConfig.uniqueDeviceId, JSON.toJSONString(in_param));
                    res = response.getResult();

                    UclLog.info(TAG, "[CloudRequest.Download] res:" + res);

                    if (res)
                        break;

                    UclLog.error(TAG, "[CloudRequest.Download] retry_count:" + loop_count);
                    UclLog.error(TAG, "[CloudRequest.Download] Failed:" + response.getReason());

                    if (loop_count >= DOWNLOAD_RETRY_COUNT)
                        break;
                    loop_count++;
                }while (true);

                if (res==false){
                    onDownLoadFinish(res,ERROR_GET_INFO);
                    return;
                }

                // 10% is reported once the profile has arrived, before any local data is written.
                onDownLoad(DOWNLOAD_RULERSPROCESS);


                DownLoadResult result = response.getData();

                DbUtils.updateCompanyId(result.companyId);
                UclLog.info(TAG, "[updateCompanyID] companyId:" + result.companyId);

                OTAInfo ota = result.ota;

                if (ota!=null){
                    DbUtils.updateOtaInfo(ota);
                }
                // The stage's old rows are removed before insertStages writes the new measurement
                // rules, so rerunning a download does not duplicate stage rows.
                DbUtils.deleteStage(stageId);
                insertStages(stageId, result.measurementRules);


                // With no rescans, downloadDrawInfo spreads the rescan share over the draws so
                // progress still reaches 100 at the end of the draws.
                boolean has_rescan = true;

                if (result.rescans == null || result.rescans.size()==0)
                    has_rescan = false;


                if (downloadDrawInfo(result.draws,has_rescan) == false){
                    onDownLoadFinish(false,ERROR_DOWNLOAD_DRAW);
                    return;
                }

                // The business config must be stored before downloadOldIds and downloadFeature
                // run, because both build their URLs from AppConfig.businessConfig.BIMUrl.
                if(result.businessConfig!=null){
                    AppConfig.businessConfig = result.businessConfig;
                    DbUtils.insertBusinessConfig(result.companyId,result.businessConfig);

                }

                UclLog.info(TAG, "[DownLoadRunnable] businessConfig:" + JSON.toJSONString(AppConfig.businessConfig));

                // Rescans are fetched before the old-task files because downloadRescan deletes the
                // whole rescans directory; the .old files written afterward by downloadOldIds
                // would otherwise be wiped.
                if (downloadRescan(result.rescans) == false){
                    onDownLoadFinish(false, ERROR_DOWNLOAD_RESCAN );
                    return;
                }

                if (downloadOldIds() == false){
                    onDownLoadFinish(false, ERROR_DOWNLOAD_OLD );
                    return;
                }

                //下载墙面特征

                downloadFeature();




                // downloadFeature's return value is not checked here, so the run still reports
                // success when the feature step returns false.
                UclLog.info(TAG, "[DownLoadRunnable] onDownLoad 100%");
                onDownLoad(100);

                UclLog.info(TAG, "[DownLoadRunnable] onDownLoadFinish");
                onDownLoadFinish(true,DOWNLOAD_SUCCESS);

            }catch (Exception e){

                // Any exception from the steps above, including a null profile field, ends the run
                // with ERROR_UNKONW.
                UclLog.error(TAG, "[DownLoadRunnable] error:" + e.getMessage() );
                e.printStackTrace();

                onDownLoadFinish(false,ERROR_UNKONW);
            }

        }
    }

    public DownLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the draw must be fetched: there is no stored record, the stored file name
     * differs from the new zip name with .zip changed to .json, or the stored file is missing. For
     * example, a new path ending in x.zip and a stored file named x.json that exists give false,
     * and the draw is skipped. A caught exception also gives false.
     */
    private boolean checkDrawInfo(DrawerInfo newDrawInfo, DrawerInfo oldDrawInfo){

        if (oldDrawInfo == null)
            return true;


        try{
            File new_f = new File(newDrawInfo.doc_path);
            File old_f = new File(oldDrawInfo.doc_path);

            UclLog.info(TAG, "[checkDrawInfo] new_f:" + new_f.getName() );
            UclLog.info(TAG, "[checkDrawInfo] old_f:" + old_f.getName() );
            UclLog.info(TAG, "[checkDrawInfo] old_f path:" + oldDrawInfo.doc_path );

            // Stored doc paths point at the extracted .json file, while the server path names the
            // .zip, so the extension is swapped before the names are compared.
            String path = new_f.getName().replace(".zip",".json");

            if (path.equals(old_f.getName())==false)
                return true;

            if (old_f.exists() == false)
                return true;

        } catch (Exception e){

            UclLog.error(TAG, "[checkDrawInfo] error:" + e.getMessage() );

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Downloads each draw zip that checkDrawInfo marks as new or changed, extracts it, and records
     * the local .json path in the database. Returns false on the first draw that cannot be
     * fetched, extracted or read. A null list returns true with no progress reported.
     */
    private boolean downloadDrawInfo(List<DrawerInfo> draws, boolean has_rescan){
        if (draws == null)
            return true;

        UclLog.info(TAG, "[downloadDrawInfo] start downloadDrawInfo count:" + draws.size());

        // Draw files live in <rootDir>/<stageId>/draw, which is created if missing.
        String file_path = FileManager.rootDir + "/" + stageId + "/" + "draw";

        UclLog.info(TAG, "[downloadDrawInfo] file_path:" + file_path);

        File f = new File(file_path);

        if (f.exists() == false)
            f.mkdirs();

        for (int i = 0;i<draws.size(); i++){

            DrawerInfo draw_info = draws.get(i);

            UclLog.info(TAG, "[downloadDrawInfo] draw_id:" + draw_info.draw_id );
            UclLog.info(TAG, "[downloadDrawInfo] create_time:" + draw_info.create_time );

            DrawerInfo old_info = DbUtils.getDrawInfo(draw_info.draw_id);

            if (checkDrawInfo(draw_info,old_info)){

                UclLog.info(TAG, "[downloadDrawInfo] checkDrawInfo true");

                // The local zip keeps the file name of the server path but sits in this stage's
                // draw directory.
                String localFileUrl = file_path + "/" + new File(draw_info.doc_path).getName();
                UclLog.info(TAG, "[downloadDrawInfo] localFileUrl:" + localFileUrl);
                int retry_count = 0;
                boolean res = false;


                // A draw that still fails after four attempts aborts the draw step, and run then
                // finishes with ERROR_DOWNLOAD_DRAW.
                do {
                    res = StationUtils.downloadFromOss(context, draw_info.doc_path, localFileUrl);
                    if (res)
                        break;

                    UclLog.info(TAG, "[downloadDrawInfo] retry_count:" + retry_count);
                    UclLog.info(TAG, "[downloadDrawInfo] load fail:" + draw_info.draw_id);

                    if (retry_count >= DOWNLOAD_RETRY_COUNT)
                        return false;

                    retry_count++;
                }while (true);



                try{
                    // zip原文件
                    List<File> unz_files = FileManager.unzipFile(new File(localFileUrl),new File(file_path),null);

                    // Only the first extracted file is used; an empty archive counts as a failure
                    // for the whole step.
                    if (unz_files.size()==0){
                        UclLog.info(TAG, "[downloadDrawInfo] no file in zip:" + draw_info.draw_id);
                        return false;
                    }

                    //构建新路径
                    String src_name = unz_files.get(0).getPath();

                    // The extracted file is renamed to the zip path with .zip replaced by .json,
                    // which is the name checkDrawInfo compares against on the next download.
                    String dest_name = localFileUrl.replace(".zip",".json");

                    // The rename result is not checked, so doc_path is recorded as dest_name in
                    // either case.
                    f = new File(src_name);
                    f.renameTo(new File(dest_name));

                    //获取的数据库里的新路径

                    draw_info.doc_path = dest_name;

                    UclLog.info(TAG, "[downloadDrawInfo] doc_path:" + draw_info.doc_path);


                    // The record is inserted when none was stored and updated otherwise, and it
                    // now holds the local .json path rather than the server path.
                    if (old_info == null){
                        UclLog.info(TAG, "[downloadDrawInfo] insert");
                        DbUtils.insertDrawInfo(draw_info);
                    } else {
                        UclLog.info(TAG, "[downloadDrawInfo] update");
                        DbUtils.updateDrawInfo(draw_info);
                    }
                    //删除下载的zip文件
                    File req_file = new File(localFileUrl);
                    // Deleting the zip after extraction leaves only the .json in the draw
                    // directory.
                    if (req_file.exists())
                        req_file.delete();

                    //删除旧的文件
                    if ( old_info!=null && old_info.doc_path.equals(draw_info.doc_path) == false){
                        // A previous file is removed only when its path differs from the new one,
                        // so a draw whose name did not change keeps the file just written.
                        File del_file = new File(old_info.doc_path);
                        if ( del_file.exists())
                            del_file.delete();
                    }



                }catch (IOException e){
                    UclLog.info(TAG, "[downloadDrawInfo] error:" + draw_info.draw_id);
                    e.printStackTrace();
                    return false;
                }

            }else
                UclLog.info(TAG, "[downloadDrawInfo] checkDrawInfo failed");

            //下载完成
            int process = 0;
            // Progress is reported for every draw, whether it was fetched or skipped. Example with
            // rescans and 3 draws: 10 + 50*1/3 = 26, then 43, then 60. Without rescans the share
            // is 90: 40, 70, 100.
            if (has_rescan == false)
                process+= DOWNLOAD_RESCAN_PROCESS;

            process+= DOWNLOAD_DRAW_PROCESS;

            onDownLoad(DOWNLOAD_RULERSPROCESS +
                    process * (i+1) / draws.size());


        }

        UclLog.info(TAG, "[downloadDrawInfo] downloadDrawInfo finished");
        //图纸下载完毕
        return true;
    }

    /**
     * Local edits are uploaded before the server copy is fetched, because the fetch overwrites
     * tags.json. The pending flag is cleared only if the upload succeeded; if it failed, nothing is
     * fetched and false is returned.
     */
    private boolean downloadFeature(){

        // With no stage id there is nothing to sync, and the step counts as done.
        if (stageId == null)
            return true;

        // Wall features for the stage are kept in <rootDir>/<stageId>/tags.json.
        String path = FileManager.rootDir + "/" + stageId + "/" + "tags.json";

        UclLog.info(TAG, "[downloadFeature] path:" + path);

        boolean e = DbUtils.needUploadFeature(stageId);

        UclLog.info(TAG, "[downloadFeature] needUploadFeature:" + e);

        HttpResult<String> featureResult = null;

        // The pending-upload check needs both the database flag and an existing tags.json; a flag
        // with no file skips the upload and goes straight to the fetch.
        BimRequest client = new BimRequest();

        //如果有修改未上传
        if (e && new File(path).exists()){
            String content = FileManager.readFileString(path);
            featureResult = client.uploadFeature(stageId, content);
            if (featureResult.getResult())
                DbUtils.deleteFeature(stageId);
            else
                return false;
        }

        UclLog.info("BimRequest", "[downloadFeature] stageId:" + stageId);
        HashMap<String, String> params = new HashMap<>();
        params.put("stageid", stageId);
        try{
            // The server answers with a status field; only status 1 is taken as success, and its
            // data array holds the features.
            String response = BimRequest.doPost(AppConfig.businessConfig.BIMUrl + "/queryWallFaceFeature", JSON.toJSONString(params));
            UclLog.info("BimRequest", "[downloadFeature] result:" + response);
            JSONObject object = JSON.parseObject(response);
            if (object.getIntValue("status") == 1){
                JSONArray array = object.getJSONArray("data");
                FeatureData featureData = new FeatureData();
                for (Object item : array){
                    UnreFeature feature = JSON.parseObject(item.toString(), UnreFeature.class);
                    // Features are keyed by id, so a repeated id keeps the last one in the array.
                    featureData.features.put(feature.id, feature);
                }
                // The features are serialized into a FeatureData JSON string so one write below
                // can replace tags.json.
                featureResult = new HttpResult<>(true, "", JSON.toJSONString(featureData));
            } else {
                // On any other status the raw response is kept as the reason, so it shows in the
                // failure log.
                featureResult = new HttpResult<>(false, response, response);
            }
        } catch (CloudException ex){
            UclLog.error("BimRequest", "[downloadFeature] CloudeException error:" + ex.getMessage());
            featureResult = new HttpResult<>(false, ex.getMessage());
        } catch (Exception ex){
            featureResult = new HttpResult<>(false, ex.getMessage());
            UclLog.error("BimRequest", "[downloadFeature] error:" + ex.getMessage());
            ex.printStackTrace();
        }



        // tags.json is overwritten only after a successful fetch; on failure the existing file
        // stays as it was.
        if (featureResult.getResult()){
            e = FileManager.writeFile(featureResult.getData(), path);
        } else {
            UclLog.error(TAG, "[downloadFeature] fail:" + featureResult.getReason());
            return false;
        }

        UclLog.info(TAG, "[downloadFeature] writeFile:" + e);
        // The result is the success of the file write.
        return e;
    }

    /**
     * Asks the BIM server for the task ids of the stage and saves each task's old data to
     * rescans/<id>.old. It stops at the first task that fails to download or write and returns
     * false. An empty id list returns true.
     */
    private boolean downloadOldIds(){
        if (stageId==null)
            return true;

        HttpResult<String> result;

        BimRequest client = new BimRequest();
        UclLog.info("BimRequest", "[getTasksByStage] stageId:" + stageId);
        HashMap<String, String> params = new HashMap<>();
        params.put("stageId", stageId);
        HttpResult<List<String>> ids;
        try{
            String response = BimRequest.doPost(AppConfig.businessConfig.BIMUrl + "/queryTaskByStageId", JSON.toJSONString(params));
            UclLog.info("BimRequest", "[getTasksByStage] result:" + response);
            // The response body is parsed directly as a list of strings, with no status field.
            List<String> list = JSON.parseObject(response, new StringListType());
            ids = new HttpResult<>(true, "", list);
        } catch (CloudException ex){
            UclLog.error("BimRequest", "[getTasksByStage] CloudeException error:" + ex.getMessage());
            ids = new HttpResult<>(false, ex.getMessage());
        } catch (Exception ex){
            ids = new HttpResult<>(false, ex.getMessage());
            UclLog.error("BimRequest", "[getTasksByStage] error:" + ex.getMessage());
            ex.printStackTrace();
        }


        //下载所有的任务
        if (ids.getResult()){
            // Each id makes one request with no retry.
            for (String id : ids.getData()){

                result = client.downloadOldIds(id);
                if (result.getResult() == false) {
                    UclLog.error(TAG, "[downloadOldIds] downloadOldIds fail:" + result.getReason());
                    return false;
                }
                //保存

                String path = FileManager.rootDir + "/" + stageId + "/rescans/" + id + ".old";

                // Files are written into the rescans directory recreated by downloadRescan, which
                // has to run first.
                if (FileManager.writeFile(result.getData(), path)==false){
                    UclLog.error(TAG, "[downloadOldIds] write file fail:" + path);
                    return false;
                }
            }

            return true;

        } else
            UclLog.error(TAG, "[downloadOldIds] fail:" + ids.getReason());
            return false;
    }

    /**
     * Replaces the stage's rescans directory with freshly downloaded .rescan files, one per rescan
     * task. A null list leaves the directory untouched and returns true; an empty list clears it
     * and reports no progress.
     */
    private boolean downloadRescan(List<RescanInfo> rescans){
        if (rescans == null)
            return true;

        UclLog.info(TAG, "[downloadRescan] count:" + rescans.size());
        boolean res = false;

        String f_path = FileManager.rootDir + "/" + stageId + "/" + "rescans";

        UclLog.info(TAG, "[downloadRescan] file_path:" + f_path);

        File f = new File(f_path);
        // The directory is deleted before downloading, so rescan files left from an earlier
        // download do not survive.
        FileManager.deleteDir(f);
        UclLog.info(TAG, "[downloadRescan] delete exists");

        if (f.exists() == false)
            f.mkdirs();


        for (int i = 0 ;i < rescans.size(); i++){
            RescanInfo info = rescans.get(i);

            UclLog.info(TAG, "[downloadRescan] RescanInfo:" + info.rescan_task_id);

            int retry_count = 0;

            // The file name is the rescan task id, so two entries with the same id write to the
            // same file.
            String localFileUrl = f_path + "/"  + info.rescan_task_id + ".rescan";
            do {
                res = StationUtils.downloadFromOss(context, info.osspath, localFileUrl);
                UclLog.info(TAG, "[downloadRescan] res:" + res);

                if (res)
                    break;

                UclLog.info(TAG, "[downloadRescan] retryCount:" + retry_count);

                // A rescan that still fails after four attempts aborts the step, and run finishes
                // with ERROR_DOWNLOAD_RESCAN.
                if (retry_count >= DOWNLOAD_RETRY_COUNT)
                    return false;
                retry_count++;
            }while (true);

            // Rescan progress starts at 60, after the rules and draws. With 4 rescans it reports
            // 70, 80, 90 and 100.
            int process = DOWNLOAD_RESCAN_PROCESS;
            //下载完成
            onDownLoad(
                    DOWNLOAD_DRAW_PROCESS+
                    DOWNLOAD_RULERSPROCESS+
                    process * (i+1) / rescans.size() );

        }

        return true;

    }

    /**
     * Writes one stage_info row per measurement rule set and replaces that rule set's rows in
     * ruler_info. A failed SQL statement is logged and skipped, so the remaining rows are still
     * written.
     */
    private void insertStages(String stage_id, List<MeasureStage> stages){

        if (stages == null)
            return;

        UclLog.info(TAG, "[insertStages] count:" + stages.size());

        String draw_type = "plaster";
        String stage_mapping = "S03";


        for (int i = 0;i<stages.size();i++){
            MeasureStage stage = stages.get(i);

            UclLog.info(TAG, "[insertStages] measurementRuleId:" + stage.measurementRuleId);

            //添加工种 和扫平系数

            draw_type = "plaster";
            // The defaults are reset for each stage so values from one stage do not carry over to
            // the next. If a rule key repeats, the last matching rule wins.
            stage_mapping = "S03";
            for (int ii = 0;ii<stage.rules.size();ii++){
                MeasureRuler ruler = stage.rules.get(ii);

                if(ruler.rule_key.equals("RicentDrawType")){
                    draw_type = ruler.rule_value;
                }
                if(ruler.rule_key.equals("RicentStageMapping")){
                    stage_mapping = ruler.rule_value;
                }
            }

            UclLog.info(TAG, "[insertStages] drawType:" + draw_type);
            UclLog.info(TAG, "[insertStages] stageMapping:" + stage_mapping);

            UclLog.info("tools.db.DBUtils", "[insertStage] measurementRuleId:" + stage.measurementRuleId);
            UclLog.info("tools.db.DBUtils", "[insertStage] drawType:" + draw_type);
            UclLog.info("tools.db.DBUtils", "[insertStage] stageMapping:" + stage_mapping);
            // Writes happen only when DbUtils.helper is set; otherwise this stage is logged but
            // not stored.
            if (DbUtils.helper != null){
                String sql = "insert into stage_info(ruleId,ruleName,ruleDesc,stageId,drawType,stageMapping)  values (?,?,?,?,?,?)";
                try{
                    DbUtils.writeDb.execSQL(sql, new Object[]{stage.measurementRuleId, stage.measurementRuleName,
                            stage.measurementRuleDesc, stage_id, draw_type, stage_mapping});
                } catch (Exception e){
                    UclLog.error("tools.db.DBUtils", "[insertStage] sql:" + sql);
                    UclLog.error("tools.db.DBUtils", "[insertStage] error:" + e.getMessage());
                    e.printStackTrace();
                }
            }


            //处理规则
            UclLog.info("tools.db.DBUtils", "[deleteRulesByID] rule_id:" + stage.measurementRuleId);
            if (DbUtils.helper != null){
                // Existing rules for the rule id are deleted first, so the inserts below replace
                // them instead of adding duplicates.
                String sql = "delete from ruler_info where ruleId = ?";
                try{
                    DbUtils.writeDb.execSQL(sql, new Object[]{stage.measurementRuleId});
                } catch (Exception e){
                    UclLog.error("tools.db.DBUtils", "[deleteRulesByID] sql:" + sql);
                    UclLog.error("tools.db.DBUtils", "[deleteRulesByID] error:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            UclLog.info("tools.db.DBUtils", "[insertRules] rule_id:" + stage.measurementRuleId);
            if (DbUtils.helper != null){
                String sql = "insert into ruler_info(ruleId,rule_key,rule_value,rule_desc) values (?,?,?,?)";
                for (MeasureRuler ruler : stage.rules){
                    try{
                        DbUtils.writeDb.execSQL(sql, new Object[]{stage.measurementRuleId, ruler.rule_key, ruler.rule_value, ruler.rule_desc});
                    } catch (Exception e){
                        UclLog.error("tools.db.DBUtils", "[insertStage] sql:" + sql);
                        UclLog.error("tools.db.DBUtils", "[insertStage] rule:" + ruler.rule_desc);
                        UclLog.error("tools.db.DBUtils", "[insertStage] error:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Forwards progress to the listener if it is still reachable; the value is always logged.
     */
    private void onDownLoad(int progress){
        UclLog.info(TAG, "[onDownLoad] process:" + progress );

        if (callback ==null || callback.get()==null ){
            return;
        }
        callback.get().onDownLoad(progress);

    }

    /**
     * The flag is cleared before the listener is called, so a new download can be started from
     * inside onDownLoadFinish. The log is flushed on both paths.
     */
    private void onDownLoadFinish(boolean success,int error_code){
        isDownloading = false;
        if (callback ==null || callback.get()==null ){
            UclLog.info(TAG, "[onDownLoadFinish] " + error_code);
            UclLog.flush();
            return;
        }
        UclLog.info(TAG, "[onDownLoadFinish] success:" + success);
        UclLog.info(TAG, "[onDownLoadFinish] error_code:" + error_code);
        callback.get().onDownLoadFinish(success,error_code);
        UclLog.flush();
    }

    /**
     * Returns false without starting anything while a download is running; otherwise it stores the
     * arguments and starts a new thread, then returns true.
     */
    public boolean download(String projectId, String stageId,String[] drawIds, OnDownLoadListener callback){
        if (isDownloading){
            UclLog.info(TAG, "[download] downloading");
            return false;
        }

        UclLog.info(TAG, "[download] projectId:" + projectId);
        UclLog.info(TAG, "[download] stageId:" + stageId);
        UclLog.info(TAG, "[download] draws:" + JSON.toJSONString(drawIds));

        this.projectId = projectId;
        this.stageId = stageId;
        this.drawIds = drawIds;
        // A null callback leaves any listener from an earlier call in place.
        if (callback!=null)
            this.callback = new WeakReference<>(callback);

        // The flag is set before the thread starts, so a second call made right away is refused.
        isDownloading = true;
        downloadThread = new Thread(new DownloadRunnable());
        downloadThread.start();
        return true;
    }



}
