/*
 * Starts scans on a measuring device over HTTP and turns the device's task states into listener
 * callbacks. startScan checks the device, the version, unfinished tasks and the rulers, and loads
 * the stored drawing. From that drawing it derives the region description, draw type and merge id.
 * It then uploads the drawing, reads the GPS location and requests the scan. A thread started by
 * registerScanCallback polls task states every 3000 ms and passes tasks that are not yet handled
 * to handleTaskState. handleTaskState maps each state to a 0–100 progress and, on sync, downloads
 * the result files into a per-region directory before reporting the finish. The caller's thread
 * and the poller share taskHandled, taskProgress, taskStates and currentTasks, all keyed by the
 * region id that startScan rebuilds.
 */
package app.unre.scan;

import app.aliyun.StationUtils;
import app.cloud.request.HttpPostUtils;
import app.cloud.request.ScanApiClient;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;
import app.logging.UclLog;
import app.state.ValueCache;
import app.tasks.UnreTools;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.api.UnreUtils;
import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;
import com.lorratro.lib.api.common.UnreException;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.UnreMeasurementRules;
import com.lorratro.lib.api.common.UpgradeInfo;
import com.lorratro.lib.api.common.outdata.ScanResult;
import com.lorratro.lib.api.scan.UnreDevice;
import com.lorratro.lib.cloud.download.DrawerInfo;
import com.lorratro.lib.http.consts.BitmapInfo;
import com.lorratro.lib.http.consts.DeviceResponse;
import com.lorratro.lib.http.consts.DownLoadFileInfo;
import com.lorratro.lib.http.consts.HttpResult;
import com.lorratro.lib.tasks.TaskState;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.FormBody;

public class UnreDeviceScanner implements UnreDevice {

    /**
     * Used for the GPS lookup in startScan and the device-state query in queryDeviceWorking.
     */
    public Context context;
    /**
     * Held weakly, so every report checks both the reference and its target; reports made while
     * either is null reach no callback.
     */
    public WeakReference<OnScanListener> listener;

    /**
     * Identity marker for the active poller: a ListenerRunnable keeps running only while this
     * field points at its own thread, so clearing or replacing it retires the old thread.
     */
    public volatile Thread listenThread;
    /**
     * Snapshot from the last successful poll, replaced as a whole rather than edited; startScan
     * reads it from the caller's thread and sees an empty list until the first poll returns.
     */
    public List<TaskState> currentTasks = new ArrayList<>();
    public ScanApiClient httpClient;
    /**
     * True from registerScanCallback until interrupt clears it or the current poller exits; it
     * stops a second registration from starting another thread.
     */
    public boolean onListening = false;
    /**
     * While true, the poller keeps its 3000 ms cycle but skips the state query, so no progress or
     * finish is reported.
     */
    public boolean muteMode = false;
    /**
     * Region id to "final outcome already reported". A successful startScan writes false, and
     * handleTaskState writes true on each terminal path it handles itself. It is a plain TreeMap,
     * so every access here is wrapped in synchronized(taskHandled).
     */
    public Map<String, Boolean> taskHandled = new TreeMap<>();
    /**
     * Last progress written per region, 0–100, set by startScan and reportScanState and read by
     * getTaskProgress.
     */
    public Map<String, Integer> taskProgress = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Last state written per region; startScan sets pending and reportScanState overwrites it on
     * every report.
     */
    public Map<String, ScanStatus> taskStates = Collections.synchronizedMap(new TreeMap<>());

    /**
     * The ScanApiClient handles start, poll, result and file-download calls. uploadDraw and
     * getResultPath post straight to ScanApiClient.baseUrl through HttpPostUtils.
     */
    public UnreDeviceScanner(Context context) {
        this.context = context;
        httpClient = new ScanApiClient();
    }

    @Override
    public void inMuteMode(boolean enable) {
        UclLog.info(TAG, "[inMuteMode] enable:" + enable);
        muteMode = enable;
    }

    @Override
    public int getTaskProgress(String regionId) {
        if(taskProgress.containsKey(regionId)) {
            return taskProgress.get(regionId);
        } else {
            UclLog.info(TAG, "[getTaskprogress] no such item" + regionId);
            return 0;
        }
    }

    @Override
    public ScanStatus getTaskState(String regionId) {
        if(taskStates.containsKey(regionId)) {
            return taskStates.get(regionId);
        } else {
            UclLog.info(TAG, "[getTaskState] no such item" + regionId);
            return ScanStatus.scanning;
        }
    }

    @Override
    public void interrupt() {
        UclLog.info(TAG, "[interrupt] start");
        UclLog.info(TAG, "[interrupt] isOnListening:" + onListening);
        UclLog.info(TAG, "[interrupt] listenThread:" + (listenThread != null && listenThread.isAlive()));
        // The thread is interrupted only while it is alive. The flags are reset here, so
        // registerScanCallback can start a new thread right away; the old thread then stops
        // without handling tasks or touching the flags again.
        if (onListening) {
            if (listenThread != null && listenThread.isAlive()) {
                UclLog.info(TAG, "[interrupt] interrupting");
                // A poller blocked in Thread.sleep leaves through InterruptedException. One busy
                // in a query stops at the next identity check, because listenThread no longer
                // points to it.
                listenThread.interrupt();
                listenThread = null;
                onListening = false;
            }
        }
    }

    @Override
    public void registerScanCallback(OnScanListener listener) {
        //会请求服务，通知自己目前的相关任务的执行状态
        if (onListening) {
            UclLog.info(TAG, "[registerScanCallback] has registed");
            this.listener = new WeakReference<>(listener);
        } else {
            //onListening状态，才能获取状态
            UclLog.info(TAG, "[registerScanCallback] regist");
            this.listener = new WeakReference<>(listener);
            // Set before the thread starts, so a repeated call during start-up only replaces the
            // listener.
            onListening = true;
            //服务
            listenThread = new Thread(new ListenerRunnable());
            listenThread.start();
        }
    }

    @Override
    public ScanError startScan(String taskInfo, String ruleId, String drawId, String extras, String standards) {
        return startScan(taskInfo, ruleId, drawId, extras, standards, null, null, null);
    }

    @Override
    public ScanError startScan(String taskInfo, String ruleId, String drawId, String extras, String standards, List<Integer> coordinate, String oldIds, String avoidanceRule) {
        // When the device is disconnected this is the last known working flag, not a fresh answer.
        if(queryDeviceWorking()) {
            UclLog.error(TAG, "[startScan]  device working !!!");
            return ScanError.DEVICE_BUSY;
        }

        // The version check runs only when enableVersionCheckWhenScan turned it on. A forced
        // upgrade blocks scanning only when the versions do not match.
        if(AppConfig.versionCheckEnabled) {
            //获取当前设备的版本信息
            UclLog.error(TAG, "[startScan]  versionCheck");
            UpgradeInfo info = UnreTools.checkDeviceVersion();
            if (info.isForceUpgrade && !info.isMatch) {
                UclLog.error(TAG, "[startScan]  VERSION_ERROR !!!");
                return ScanError.VERSION_ERROR;
            }
        }
        // The parsed unreId is replaced by one built from the region and extras. That rebuilt id
        // keys taskHandled, taskProgress, taskStates, ValueCache and the result directory.
        UnreMeasurementRegion taskInfoObject = JSON.parseObject(taskInfo, UnreMeasurementRegion.class);
        taskInfoObject.unreId = StationUtils.buildRegionId(taskInfoObject, extras);
        taskInfoObject.drawId = drawId;
        // The loop returns on a matching id before the count is checked, so a duplicate always
        // yields TASK_NOT_FINISH. For example, with unfinished tasks A and B, a request for A gets
        // TASK_NOT_FINISH and a request for C gets TOO_MUCH_TASKS.
        int unProcessedTaskCount = 0;
        for(TaskState task : currentTasks) {
            if (!task.isFinished) {
                unProcessedTaskCount++;
                if(task.taskId.equals(taskInfoObject.unreId)) {
                    UclLog.error(TAG, "[startScan] " + taskInfoObject.unreId + " this item no finished !!!");
                    return ScanError.TASK_NOT_FINISH;
                }
            }
        }
        // A new scan is accepted only while the last snapshot holds at most one unfinished task.
        if (unProcessedTaskCount >= 2) {
            UclLog.error(TAG, "[startScan] too much unfinished tasks");
            return ScanError.TOO_MUCH_TASKS;
        }

        List<UnreMeasurementRules> rulers;
        // A null ruleId gives an empty list, and an empty or null result from getRulers ends the
        // call with NO_RULER.
        if(ruleId != null) {
            rulers = UnreUtils.getRulers(ruleId);
        } else {
            rulers = new ArrayList<>();
        }

        if(rulers == null || rulers.size() == 0) {
            UclLog.error(TAG, "[startScan] NO_RULER");
            return ScanError.NO_RULER;
        }

        // A non-null avoidanceRule is added as an extra AvoidanceRule entry after the caller's rulers.
        if(avoidanceRule != null) {
            UnreMeasurementRules ruler = new UnreMeasurementRules();
            ruler.rule_key = "AvoidanceRule";
            ruler.rule_value = avoidanceRule;
            rulers.add(ruler);
        }


        //在这里查找图的信息
        DrawerInfo drawerInfo = DbUtils.getDrawInfo(drawId);
        //首先判断数据库中有没有这个图
        if (drawerInfo != null && new File(drawerInfo.doc_path).exists()) {
            String ricentPath = drawerInfo.doc_path;//图的路径
            // The whole drawing JSON is read once and searched twice, by getPointInfo for the room
            // name and by getRoomId for the room id.
            String ricentData = FileManager.readFileString(drawerInfo.doc_path);

            //get desc 获取点位信息
            String desc = getPointInfo(ricentData, taskInfoObject.pointId);
            if(desc != null) {
                UclLog.info(TAG, "[startScan] desc:" + desc);
                //直接修改一下任务信息
                if(taskInfoObject.regionDesc == null) {
                    taskInfoObject.regionDesc = desc;
                } else {
                    taskInfoObject.regionDesc = taskInfoObject.regionDesc + desc;
                }
                taskInfoObject.pointDesc = desc;
            }
            UclLog.info(TAG, "[startScan] regionDesc:" + taskInfoObject.regionDesc);
            //get_desc_end 获取点位信息




            /**
             * 获取ricentDrawType
             * */
            String ricentDrawType_Site = null;
            // The site draw type comes from the rulers.
            // Without a RicentDrawType entry the scan fails with NO_DRAWTYPE.
            for (int i = 0; i < rulers.size(); i++) {
                // The first RicentDrawType entry wins; any later entries are ignored.
                if (rulers.get(i).rule_key.equals("RicentDrawType")) {
                    ricentDrawType_Site = rulers.get(i).rule_value;
                    break;
                }
            }

            UclLog.info(TAG, "[startScan][Site Addition]ricentDrawType:" + ricentDrawType_Site);
            if (ricentDrawType_Site == null) {
                return ScanError.NO_DRAWTYPE;
            }

            /**
             * 去除RoomIdentificationType
             * */
            for (int i = 0; i < rulers.size(); i++) {
                if ("RoomIdentificationType".equals(rulers.get(i).rule_key)) {
                    rulers.remove(i);
                    break;
                }
            }
            UnreMeasurementRules measurementRules_RoomIden = new UnreMeasurementRules();
            measurementRules_RoomIden.rule_key = "RoomIdentificationType";
            // The comparison is exact and case-sensitive: "concrete" gives "3", and any other
            // value, such as "Concrete", gives "0".
            if(!("concrete".equals(ricentDrawType_Site))){
                measurementRules_RoomIden.rule_value = "0";
            }else {
                measurementRules_RoomIden.rule_value = "3";
            }
            rulers.add(measurementRules_RoomIden);

            /**
             * 更新mergeId
             */
            String mergeId;
            // The MD5 input is the fields joined with no separator. When a coordinate is given, or
            // the point has no room, the region id is used as the merge id.
            if(coordinate == null) {
                // A point without a room field, or a drawing that fails to parse, gives null here
                // and falls back to the region id.
                String room = getRoomId(ricentData, taskInfoObject.pointId);
                UclLog.info(TAG, "[startScan] room:" + room);
                /**
                 * mergeId为（项目ID+标段ID+楼栋ID+楼层ID+suiteId+派单Room+任务扫描角色+extras）的MD5
                 * */
                if(room != null) {
                    // String concatenation turns a null field into the text "null", so a missing
                    // suiteId still yields a hash, just a different one.
                    mergeId = StationUtils.md5Hex(taskInfoObject.projectId + taskInfoObject.stageId + taskInfoObject.buildingId + taskInfoObject.floorId + taskInfoObject.suiteId + room + taskInfoObject.opRole + extras);
                } else {
                    mergeId = taskInfoObject.unreId;
                }
            } else {
                mergeId = taskInfoObject.unreId;
            }
            taskInfoObject.mergeId = mergeId;
            /**
             * 更新mergeId end
             */

            /**
             * 先上传图
             */

            HttpResult<String> uploadResult = uploadDraw(ricentPath);
            // Any upload failure, whatever its reason, ends the call with NETWORK_ERROR; on
            // success the device's data string becomes the docId sent with the scan request.
            if (uploadResult.getResult()) {
                String docId = uploadResult.getData();

                /**
                 * 得到tagId,oldId
                 * */

                String rootWorkingDir = FileManager.rootDir;
                String awsPath = rootWorkingDir + "/" + taskInfoObject.projectId + "/" + taskInfoObject.stageId + "/rescans/" + taskInfoObject.unreId + ".rescan";
                new File(awsPath).exists();

                /*加工tagId*/
                String tagPath = rootWorkingDir + "/" + taskInfoObject.stageId + "/tags.json";
                UclLog.info(TAG, "[startScan] featurePath:" + tagPath);
                //获取结构化的tag数据
                String tagIds_sync = FileManager.readFileString(tagPath);

                /*加工oldId*/
                String oldIdPath_Site = rootWorkingDir + "/" + taskInfoObject.stageId + "/rescans/" + taskInfoObject.unreId + ".old";
                UclLog.info(TAG, "[startScan] oldIdPath:" + oldIdPath_Site);
                //获取结构化的old数据
                String oldIds_sync = FileManager.readFileString(oldIdPath_Site);

                HttpResult<String> scanResult;
                try {
                    //修改状态数据从内存中删除
                    if(ValueCache.entries.containsKey(taskInfoObject.unreId)) {
                        ValueCache.entries.remove(taskInfoObject.unreId);
                    }
                    //end 修改状态数据从内存中删除

                    //获取位置
                    HttpResult<String> locationResult = StationUtils.getGpsLocation(context);
                    // A location failure blocks the scan only when businessConfig.requestLocation
                    // is set. Otherwise the location keeps whatever value the parsed taskInfo
                    // carried.
                    if (locationResult.getResult()) {
                        taskInfoObject.location = locationResult.getData();
                    } else {
                        UclLog.error(TAG, "[startScan] getLocation fail:" + locationResult.getReason());
                        if(AppConfig.businessConfig.requestLocation) {
                            ScanError error;
                            if("GPS_PERMISSION_ERROR".equals(locationResult.getReason())) {
                                error = ScanError.LOCATION_PEMISSION_ERROR;
                            } else if("LOCATION_ERROR".equals(locationResult.getReason())) {
                                error = ScanError.LOCATION_GET_ERROR;
                            } else if("GPS_CLOSE".equals(locationResult.getReason())) {
                                error = ScanError.GPS_CLOSE_ERROR;
                            } else {
                                error = ScanError.UNKNOW_ERROR;
                            }
                            return error;
                        }
                    }
                    UclLog.info(TAG, "[startScan] location:" + taskInfoObject.location);
                    //获取位置 end

                    //开启扫描
                    scanResult = requestScan(taskInfoObject, rulers, extras, docId, standards, coordinate, ricentDrawType_Site, oldIds, tagIds_sync, oldIds_sync);
                } catch (Exception e) {
                    UclLog.error(TAG, "[startScan] error:" + e.getMessage());
                    e.printStackTrace();
                    return ScanError.UNKNOW_ERROR;
                }
                if (scanResult.getResult()) {
                    // Once the device accepts, stored regions and match state for this id are
                    // cleared. taskHandled false lets the poller report the task, and getTaskState
                    // answers pending until the first poll reports otherwise.
                    DbUtils.deleteRegionsByUnreId(taskInfoObject.unreId);
                    synchronized (taskHandled) {
                        taskHandled.put(taskInfoObject.unreId, false);
                    }

                    if(UnreTools.matchStates.containsKey(taskInfoObject.unreId)) {
                        UnreTools.matchStates.remove(taskInfoObject.unreId);
                    }
                    taskProgress.put(taskInfoObject.unreId, 0);
                    taskStates.put(taskInfoObject.unreId, ScanStatus.pending);

                    return ScanError.NO_ERROR;
                } else {
                    // Device reasons not listed in parseErrorReason become REQUEST_FAIL.
                    return parseErrorReason(scanResult.getReason());
                }
                //开启扫描 end
            } else {
                UclLog.info(TAG, "[startScan] draw map sync fail :" + uploadResult.getReason());
                return ScanError.NETWORK_ERROR;
            }
        } else {
            UclLog.info(TAG, "[startScan] NO such draw map :" + drawId);
            return ScanError.NO_DRAWMAP;
        }
    }

    /**
     * 从图数据中查找点位所在房间的名称
     */
    private static String getPointInfo(String data, String pointId) {
        // Finds the first point whose id equals pointId, takes its room id, then returns the name
        // of the first room with that id. It returns null on null data, when nothing matches, or
        // when parsing fails; a missing key or point id throws inside the try and also ends in
        // null.
        if (data == null) {
            UclLog.error("UnreTools", "[getPointInfo] data null!!!");
            return null;
        }
        try {
            JSONObject ricent = JSON.parseObject(data).getJSONObject("ricent");
            JSONArray points = ricent.getJSONArray("auto_plan_point");
            JSONArray rooms = ricent.getJSONArray("room");
            String roomId = null;
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (point.getString("id").equals(pointId)) {
                    roomId = point.getString("room");
                    break;
                }
            }
            if (roomId == null) {
                UclLog.error("UnreTools", "[getPointInfo] no such room!!!");
            } else {
                for (int i = 0; i < rooms.size(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    if (room.getString("id").equals(roomId)) {
                        return room.getString("name");
                    }
                }
            }
        } catch (Exception e) {
            UclLog.error("UnreTools", "[getPointInfo] exception:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从图数据中查找点位所在房间的id
     */
    private static String getRoomId(String data, String pointId) {
        if (data == null) {
            UclLog.error("UnreTools", "[getRoomId] data null!!!");
            return null;
        }
        try {
            JSONArray points = JSON.parseObject(data).getJSONObject("ricent").getJSONArray("auto_plan_point");
            String roomId = null;
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (point.getString("id").equals(pointId)) {
                    roomId = point.getString("room");
                    break;
                }
            }
            if (roomId == null) {
                UclLog.info("UnreTools", "[getRoomId] no such room!!!");
            }
            return roomId;
        } catch (Exception e) {
            UclLog.error("UnreTools", "[getRoomId] exception:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 上传图到设备
     */
    private HttpResult<String> uploadDraw(String drawPath) {
        // Sends the drawing as multipart field "draw" with its file name and an octet-stream body,
        // with a timeout argument of 10. Only result "success" counts, and the device's data
        // string is then both the message and the payload. A null response becomes the reason
        // "network error".
        UclLog.info("http.HttpClient", "[uploadBIMDraw] draw:" + drawPath);
        MediaType.parse("text/plain");
        File drawFile = new File(drawPath);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("draw", drawFile.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), drawFile));
        MultipartBody multipartBody = multipartBuilder.build();
        String response = HttpPostUtils.postForString(ScanApiClient.baseUrl + "/nuc/uploadBIMDraw", multipartBody, 10L);
        UclLog.info("http.HttpClient", "[uploadBIMDraw] result:" + response);
        if (response == null) {
            return new HttpResult<>(false, "network error");
        }
        DeviceResponse deviceResponse = JSON.parseObject(response, DeviceResponse.class);
        if ("success".equals(deviceResponse.result)) {
            return new HttpResult<>(true, deviceResponse.data, deviceResponse.data);
        }
        return new HttpResult<>(false, deviceResponse.data);
    }

    /**
     * 获取设备上任务的工作目录
     */
    private HttpResult<String> getResultPath(String taskId) {
        // Posts the task id as a form field with a timeout argument of 7; on success the data is
        // the device-side working directory that downloadUnreInfo prefixes to each file name.
        UclLog.info("http.HttpClient", "[GetResultPath] start");
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("taskId", taskId);
        FormBody formBody = formBuilder.build();
        String response = HttpPostUtils.postForString(ScanApiClient.baseUrl + "/nuc/getResultPath", formBody, 7L);
        UclLog.info("http.HttpClient", "[GetResultPath] result:" + response);
        if (response == null) {
            return new HttpResult<>(false, "network error");
        }
        DeviceResponse deviceResponse = JSON.parseObject(response, DeviceResponse.class);
        if ("success".equals(deviceResponse.result)) {
            return new HttpResult<>(true, "", deviceResponse.data);
        }
        return new HttpResult<>(false, deviceResponse.data);
    }

    /**
     * Adds businessConfig.shockWarningThreshold to the request. Any exception from the client
     * becomes a failed result with the reason "exception", so startScan's own catch does not see
     * it.
     */
    public final HttpResult<String> requestScan(
            UnreMeasurementRegion taskInfo,
            List<UnreMeasurementRules> rulers,
            String extras,
            String docId,
            String standards,
            List<Integer> coordinate, String ricentDrawType,
            String oldIds,
            String tagId,
            String oldId){
        UclLog.info(TAG, "[startScan] taskInfo:" + JSON.toJSONString(taskInfo));
        UclLog.error(TAG, "[startScan] shockWarningThreshold:" + AppConfig.businessConfig.shockWarningThreshold);
        try {
            return httpClient.startScan(taskInfo, rulers, extras, docId, standards, coordinate, ricentDrawType, oldIds, AppConfig.businessConfig.shockWarningThreshold, tagId, oldId);
        } catch (Exception ex) {
            UclLog.error(TAG, "[startScan] error:" + ex.getMessage());
            ex.printStackTrace();
            return new HttpResult<>(false, "exception");
        }
    }


    private static final String TAG = "DeviceScan";

    /**
     * Polling loop for one thread. It runs while listenThread is this thread, sleeps 3000 ms after
     * each cycle, and ends on interrupt or on any exception.
     */
    public class ListenerRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // A thread that interrupt() let go, or that a newer one replaced, stops here.
                while (listenThread == Thread.currentThread()) {
                    UclLog.info(TAG, "[ListenerRunnable] isInMuteMode:" + muteMode);
                    if(!muteMode) {
                        // Even a failed query still waits the full 3000 ms before the next
                        // attempt.
                        HttpResult<List<TaskState>> result = httpClient.queryTaskStates();
                        UclLog.info(TAG, "[ListenerRunnable] QueryState:" + result.getResult());
                        if (result.getResult()) {
                            // Replaced even when the list is empty, which lets startScan accept
                            // new scans again once the device reports no unfinished tasks.
                            currentTasks = result.getData();
                            UclLog.info(TAG, "[ListenerRunnable] currentTasks count:" + currentTasks.size());

                            //检查是不是有需要处理的结果
                            for (TaskState taskState : currentTasks) {
                                boolean needHandle;
                                synchronized (taskHandled) {
                                    // A task qualifies unless it is finished or taskHandled holds
                                    // true for it, so ids never started here also qualify. For
                                    // example, with {A:false, B:true}, unfinished A is handled, B
                                    // is skipped, and an absent C is handled.
                                    needHandle = !(taskHandled.containsKey(taskState.taskId) && taskHandled.get(taskState.taskId)) && !taskState.isFinished;
                                }
                                UclLog.info(TAG, "[ListenerRunnable] need_handle:" + needHandle);
                                // Checked again per task so that a thread replaced during the
                                // query does not report on top of the new poller.
                                if (needHandle && listenThread == Thread.currentThread()) {
                                    handleTaskState(taskState);
                                }
                            }
                        }
                    }
                    Thread.sleep(3000);
                }
            } catch (InterruptedException ex) {
                //被中止
                UclLog.info(TAG, "[ListenerRunnable] InterruptedException");
                ex.printStackTrace();
            } catch (Exception ex) {
                UclLog.error(TAG, "[ListenerRunnable] error:" + ex.getMessage());
                ex.printStackTrace();
            }
            //回收 (only while no newer thread has taken over)
            if (listenThread == Thread.currentThread()) {
                onListening = false;
            }
        }
    }


    /**
     * Maps the device state to overall progress, reports it, and finishes the task on failed or
     * sync. For example, scanning or auto_match at 50 gives 35, analyzing at 50 gives 80, and
     * manual_match gives 70. finished becomes sync at 90, and the downloads then raise progress to
     * 100.
     */
    public final void handleTaskState(TaskState taskState) {
        UclLog.info(TAG, "[handleState] start:" + taskState.taskId);
        UnreMeasurementRegion scanInfo = null;
        String projectname = null;
        boolean isSuccess;
        String resultPath;
        ScanError error;
        ScanStatus scanState;
        int progress = 0;
        try {
            // An unknown or null state string throws here, and the outer catch reports
            // UNKNOW_ERROR.
            scanState = ScanStatus.valueOf(taskState.state);
            switch (scanState) {
                case scanning:
                    // de解析0-70 auto_match1-70 analyzing70-90
                    progress = 70 * taskState.progress / 100;
                    break;
                case finished:
                    progress = 90;
                    scanState = ScanStatus.sync;
                    break;
                case failed:
                    progress = taskState.progress;
                    break;
                case auto_match:
                    // de解析0-70 auto_match1-70 analyzing70-90
                    progress = 70 * taskState.progress / 100;
                    break;
                case analyzing:
                    // de解析0-70 auto_match1-70 analyzing70-90
                    progress = 70 + 20 * taskState.progress / 100;
                    break;
                case manual_match:
                    progress = 70;
                    break;
                default:
                    progress = 0;
                    break;
            }
            // With no region, scanInfo stays null; the later reportScanState call then throws and
            // the outer catch reports UNKNOW_ERROR with no task.
            if (taskState.region != null) {
                scanInfo = JSON.parseObject(taskState.region, UnreMeasurementRegion.class);
            }
            projectname = taskState.extras;
            UclLog.info(TAG, "[handleState] onScanStateReport:"+progress);
            // failed is reported once, at 641, together with its finish instead of here.
            if(scanState != ScanStatus.failed) {
                //若状态为failed则不产出scanstate，只产出finish
                reportScanState(scanState, scanInfo, projectname, progress);
            }
            // States other than sync and failed report progress only and leave taskHandled
            // unchanged, so the next poll reports the same task again.
            if (scanState != ScanStatus.sync) {
                if(scanState == ScanStatus.failed)
                {
                    String reason = taskState.reason;
                    if(reason != null) {
                        // This table covers the device's per-task failure reasons, such as dirty
                        // or match_error; an unlisted or null reason becomes OTHER_ERROR.
                        switch (reason) {
                            case "dirty":
                                error = ScanError.DIRTY_ERROR;
                                break;
                            case "imuerror":
                                error = ScanError.IMU_DATA_EXP;
                                break;
                            case "low battery":
                                error = ScanError.DEVICE_LOW_POWER;
                                break;
                            case "Insufficient disk space":
                                error = ScanError.DEVICE_LOW_SPACE;
                                break;
                            case "scan_error":
                                error = ScanError.SCAN_FAIL;
                                break;
                            case "busy":
                                error = ScanError.DEVICE_BUSY;
                                break;
                            case "analyzing_error":
                                error = ScanError.ANALYZING_FAIL;
                                break;
                            case "match_error":
                                error = ScanError.MATCH_FAIL;
                                break;
                            default:
                                error = ScanError.OTHER_ERROR;
                                break;

                        }
                    }
                    else {
                        error = ScanError.OTHER_ERROR;
                    }
                    isSuccess = false;
                    resultPath = null;
                    // Marked before the callbacks, so later polls skip the task even if the device
                    // has not yet flagged it finished.
                    synchronized (taskHandled) {
                        taskHandled.put(scanInfo.unreId, true);
                    }

                    reportScanState(scanState, scanInfo, projectname, progress);
                    reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
                    return;
                }
                //若状态为sync之外的状态，直接返回
                return;
            }
            // The sync path fetches the result JSON, which is both parsed here and written to
            // result.json by downloadContour.
            HttpResult<String> finishResult = httpClient.getResult(scanInfo.unreId);
            if (finishResult.getResult()) {
                String resultData = finishResult.getData();
                ScanResult scanResult;
                try {
                    scanResult = JSON.parseObject(resultData, ScanResult.class);
                } catch (Exception ex) {
                    //解析是否正确，不能假定总是正确
                    UclLog.error(TAG, "[handleState] format error");
                    ex.printStackTrace();
                    isSuccess = false;
                    resultPath = "";
                    error = ScanError.FORMAT_ERROR;
                    synchronized (taskHandled) {
                        taskHandled.put(scanInfo.unreId, true);
                    }
                    reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
                    return;
                }

                //设备位置偏移超过阈值，判定为失败
                if (scanResult.device_position_offset > AppConfig.businessConfig.devicePositionWarningThreshold) {
                    synchronized (taskHandled) {
                        taskHandled.put(scanInfo.unreId, true);
                    }
                    UclLog.error(TAG, "[handleState] too far device_position_offset:" + scanResult.device_position_offset);
                    UclLog.error(TAG, "[handleState] too far DevicePositionWarningThreshold:" + AppConfig.businessConfig.devicePositionWarningThreshold);
                    reportScanState(ScanStatus.failed, scanInfo, projectname, 100);
                    isSuccess = false;
                    resultPath = "";
                    error = ScanError.TOO_FAR;
                    reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
                    return;
                }

                // The local directory is root/stageId/scans/<region id>, with the id rebuilt from
                // the region and extras as in startScan.
                String directory = FileManager.rootDir + "/" + scanInfo.stageId + "/scans" + "/" + StationUtils.buildRegionId(scanInfo, projectname);
                File directoryFile = new File(directory);
                // The directory must resolve to somewhere under the root directory; otherwise the
                // task finishes with FORMAT_ERROR and nothing is deleted or created.
                if (!isInsideDir(new File(FileManager.rootDir + "/"), directoryFile)) {
                    UclLog.error(TAG, "[handleState] invalid directory:" + directory);
                    synchronized (taskHandled) {
                        taskHandled.put(scanInfo.unreId, true);
                    }
                    reportScanFinished(false, "", scanInfo, projectname, ScanError.FORMAT_ERROR);
                    return;
                }
                // Deleting and recreating the directory keeps files from an earlier scan of the
                // same region out of this result.
                FileManager.deleteDir(directoryFile);
                directoryFile.mkdirs();
                // On failure, downloadUnreInfo and downloadContour have already reported the
                // finish, so the method only returns.
                if (!downloadUnreInfo(directory, scanInfo, projectname)) {
                    return;
                }
                // The value is the rewritten result JSON, not a file path; reportScanFinished
                // parses it as ScanResult before passing it on.
                resultPath = downloadContour(resultData, directory, scanInfo, projectname);
                if (resultPath == null) {
                    return;
                }
                UnreTools.downloadDeviceLogs();
                synchronized (taskHandled){
                    taskHandled.put(scanInfo.unreId, true);
                }
                // finished at 100 is reported before the finish callback, so getTaskState and
                // getTaskProgress are already final when onScanFinished runs.
                reportScanState(ScanStatus.finished, scanInfo, projectname, 100);
                isSuccess = true;
                error = ScanError.NO_ERROR;
                reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
            } else {
                isSuccess = false;
                resultPath = null;
                // Reasons produced by the client, such as "network error", are mapped through the
                // same table startScan uses.
                error = parseErrorReason(finishResult.getReason());
                reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
            }
        } catch (Exception ex) {
            UclLog.error(TAG, "[querryState] error:" + ex.getMessage());
            ex.printStackTrace();
            isSuccess = false;
            resultPath = null;
            error = ScanError.UNKNOW_ERROR;
            reportScanFinished(isSuccess, resultPath, scanInfo, projectname, error);
        }
    }

    /**
     * Stores progress and state before the callback, so the getters reflect each report even when
     * no listener is set; region must be non-null.
     */
    public final void reportScanState(ScanStatus state, UnreMeasurementRegion region, String projectname, int progress) {
        UclLog.info(TAG, "[onScanStateReport] taskID:" + region.unreId);
        UclLog.info(TAG, "[onScanStateReport] progress:" + progress);

        taskProgress.put(region.unreId, progress);
        taskStates.put(region.unreId, state);
        String regionInfo = JSON.toJSONString(region);
        if (listener != null && listener.get() != null) {
            listener.get().onScanStateReport(state, regionInfo, projectname, progress);
        }
    }

    /**
     * On success, "_" plus the id from UnreTools.getUniqueId is appended to the unreTaskId and
     * mergeId inside the result JSON, so "R1" becomes "R1_" followed by that id. If parsing fails,
     * the string is passed on unchanged.
     */
    public final void reportScanFinished(boolean isSuccess, String resultPath, UnreMeasurementRegion mesaurementTask, String projectname, ScanError error) {
        String taskInfo = null;
        if(mesaurementTask != null) {
            taskInfo = JSON.toJSONString(mesaurementTask);
        }

        UclLog.info(TAG, "[onScanFinished] taskID:" + (mesaurementTask == null ? null : mesaurementTask.unreId));
        UclLog.info(TAG, "[onScanFinished] isSuccess:" + isSuccess);
        UclLog.info(TAG, "[onScanFinished] error:" + error.name());

        /*****setting timestamp strong checking*****/
        if(isSuccess) {
            try {
                ScanResult scanResult = JSON.parseObject(resultPath, ScanResult.class);
                scanResult.unreTaskId += "_" + UnreTools.getUniqueId(scanResult.unreTaskId, true);
                scanResult.mergeId += "_" + UnreTools.getUniqueId(scanResult.mergeId, true);
                resultPath = JSON.toJSONString(scanResult);
            } catch (Exception ex) {
                //解析是否正确，不能假定总是正确
                UclLog.error(TAG, "[onScanFinished] format error");
                ex.printStackTrace();
            }
        }

        // Success clears the region's stored error, and any failure stores its error name, such as
        // "SYNC_ERROR", under the region id.
        if (mesaurementTask == null) {
            // A finish without a region (an unknown state, or a state without one) has no entry.
        } else if (error == ScanError.NO_ERROR) {
            if (ValueCache.entries.containsKey(mesaurementTask.unreId)) {
                ValueCache.entries.remove(mesaurementTask.unreId);
            }
        } else {
            ValueCache.entries.put(mesaurementTask.unreId, error.name());
        }


            if (listener != null && listener.get() != null) {
                // taskInfo is the region JSON, or null when the finish has no region.
                listener.get().onScanFinished(isSuccess, resultPath, taskInfo, projectname, error);
            } else {
                UclLog.info(TAG, "[onScanFinished] no callback");
            }
        // The log is flushed after every finish, whether or not a listener received it.
        UclLog.flush();
    }

    /**
     * Last known answer, false until the first successful query; it is returned as is when the
     * device is disconnected or the query throws UnreException.
     */
    public boolean deviceWorking = false;
    public final boolean queryDeviceWorking() {
        UclLog.info(TAG, "[querryDeviceWorking]...");
        if(StationUtils.isDeviceConnected() == false) {
            //设备没连上，返回上次查询的状态
            return deviceWorking;
        }
        try {
            String res = UnreUtils.getDeviceState(context);
            UclLog.info(TAG, "[querryDeviceWorking] res:" + res);
            // Any state text containing "Working" counts as busy; other text resets the flag.
            if(res.contains("Working")) {
                deviceWorking = true;
            } else {
                deviceWorking = false;
            }
        } catch (UnreException ex) {
            UclLog.debugWithCode(TAG, ex.getUnreErrorCode(), ex.getUnreErrorMessage());
            return deviceWorking;
        }
        return deviceWorking;
    }

    @Override
    public boolean isDeviceWorking() {
        return queryDeviceWorking();
    }

    /**
     * 下载关键信息
     */
    public final boolean downloadUnreInfo(String directory, UnreMeasurementRegion taskInfo, String projectname) {
        HttpResult<String> result = getResultPath(taskInfo.unreId);//获取工作目录path

        ScanError error;
        boolean isSuccess;
        if (result.getResult()) {
            UclLog.info(TAG, "[downloadUnreInfo] device path:" + result.getData());

            List<String> localFilePathList = new ArrayList<>();
            List<String> deviceFilePaths = new ArrayList<>();
            localFilePathList.add(directory + "/" + "ruler.json");
            deviceFilePaths.add(result.getData() + "/" + "ruler.json");

            localFilePathList.add(directory + "/" +"step_env.txt");
            deviceFilePaths.add(result.getData() + "/" + "step_env.txt");

            localFilePathList.add(directory + "/" +"roomcontour.xml");
            deviceFilePaths.add(result.getData() + "/" + "roomcontour.xml");

            localFilePathList.add(directory + "/" +"measurementItem.json");
            deviceFilePaths.add(result.getData() + "/" + "measurementItem.json");

            localFilePathList.add(directory + "/" + "region.json");
            deviceFilePaths.add(result.getData() + "/" + "region.json");

            if(AppConfig.businessConfig.uploadPts) {
                localFilePathList.add(directory + "/" + "scan_"+taskInfo.unreId+"-aipcloud.ptsen");
                deviceFilePaths.add(result.getData() + "/" + "scan_"+taskInfo.unreId+"-aipcloud.ptsen");
                localFilePathList.add(directory + "/" +  "dire.txt");
                deviceFilePaths.add(result.getData() + "/" +  "dire.txt");
            }


            for (int i = 0; i < localFilePathList.size(); i++) {
                UclLog.info(TAG, "[downloadUnreInfo] device path:" + deviceFilePaths.get(i));
                UclLog.info(TAG, "[downloadUnreInfo] out path:" + localFilePathList.get(i));
                // Each local path must resolve under the result directory before its download
                // starts; otherwise the finish is SYNC_ERROR.
                if (!isInsideDir(new File(directory), new File(localFilePathList.get(i)))) {
                    UclLog.error(TAG, "[downloadUnreInfo] invalid out path:" + localFilePathList.get(i));
                    reportScanFinished(false, "", taskInfo, projectname, ScanError.SYNC_ERROR);
                    return false;
                }
                HttpResult<DownLoadFileInfo> fileResult = httpClient.downloadFile(deviceFilePaths.get(i), localFilePathList.get(i));
                if (fileResult.getResult()) {
                    int progress = 90 + 6 * (i+1) / localFilePathList.size();
                    reportScanState(ScanStatus.sync, taskInfo, projectname, progress);
                } else {
                    //下载异常，结束
                    UclLog.error(TAG, "[downloadUnreInfo] down load error reason:" + fileResult.getReason());

                    // A failed point cloud or dire.txt is skipped without a progress report; any
                    // other failed file ends the task with SYNC_ERROR.
                    if(deviceFilePaths.get(i).endsWith("dire.txt") || deviceFilePaths.get(i).endsWith(".ptsen")){
                        continue;
                    }
                    isSuccess = false;
                    String resultPath = "";
                    error = ScanError.SYNC_ERROR;
                    reportScanFinished(isSuccess, resultPath, taskInfo, projectname, error);
                    return false;
                }
            }
        } else {
            //下载异常，结束
            UclLog.error(TAG, "[downloadUnreInfo] down load error reason:" + result.getReason());
            isSuccess = false;
            String resultPath = "";
            error = ScanError.SYNC_ERROR;
            reportScanFinished(isSuccess, resultPath, taskInfo, projectname, error);
            return false;
        }
        return true;
    }

    /**
     * 下载轮廓，反馈相关提示
     */
    public final String downloadContour(String responseData, String directory, UnreMeasurementRegion mesaurementTask, String project) {
        /**
         * 下载相关信息
         */
        boolean isSuccess;
        ScanError error;

        String countourJson = directory + "/" + "result.json";
        if(FileManager.writeFile(responseData, countourJson)) {
            ScanResult scanResult;
            try {
                scanResult = JSON.parseObject(responseData, ScanResult.class);
            } catch (Exception ex) {
                //解析是否正确，不能假定总是正确
                UclLog.error(TAG, "[downloadContourForRuixin] format error");
                ex.printStackTrace();
                isSuccess = false;
                String resultPath = "";
                error = ScanError.FORMAT_ERROR;
                reportScanFinished(isSuccess, resultPath, mesaurementTask, project, error);
                return null;
            }

            for (int i = 0; i < scanResult.files.size(); i++) {

                // Only the last element of the device path is kept, so each file lands directly in
                // the result directory under its own name.
                java.io.File imgFile = new java.io.File(scanResult.files.get(i).path);
                String fileName = imgFile.getName();
                String filePath = directory + "/" + fileName;
                HttpResult<DownLoadFileInfo> fr = httpClient.downloadFile(scanResult.files.get(i).path, filePath);//下载


                if (fr.getResult()) {
                    int p_file = 96 + 4*(i+1)/ scanResult.files.size();
                    reportScanState(ScanStatus.sync, mesaurementTask, project,p_file);//update progressvalue
                    // The entry now points to the local copy, and a bitmap download adds its width
                    // and height, so the returned JSON describes local files.
                    scanResult.files.get(i).path = filePath;//追加路径
                    if (fr.getData().info instanceof BitmapInfo){
                        BitmapInfo bitmapInfo = (BitmapInfo)fr.getData().info;
                        scanResult.files.get(i).width = bitmapInfo.width;
                        scanResult.files.get(i).height = bitmapInfo.height;
                    }
                } else {
                    //下载失败
                    UclLog.error(TAG, "[downloadContourForRuixin] down load error:"+scanResult.files.get(i).path);
                    UclLog.error(TAG, "[downloadContourForRuixin] down load error reason:"+fr.getReason());
                    isSuccess = false;
                    String resultPath = "";
                    error = ScanError.SYNC_ERROR;
                    reportScanFinished(isSuccess, resultPath, mesaurementTask, project, error);
                    return null;
                }
            }
            /*****setting timestamp strong checking*****/
            scanResult.taskTimestamp  = UnreTools.getUniqueId(scanResult.unreTaskId, true);
            scanResult.mergeTimestamp = UnreTools.getUniqueId(scanResult.mergeId, true);
            String jsonResult = JSON.toJSONString(scanResult);//把文件写入更新过数据的json
            FileManager.writeFile(jsonResult, countourJson);
            return jsonResult;
        } else {
            //写文件错误
            isSuccess = false;
            String resultPath = "";
            error = ScanError.WRITE_ERROR;
            reportScanFinished(isSuccess, resultPath, mesaurementTask, project, error);
            return null;
        }
    }

    /**
     * Both paths are made canonical, so "..", "." and symbolic links are resolved first. Then the
     * target's parent chain is walked looking for base. The target itself is never compared, so
     * target equal to base gives false. For base /r, /r/a/../../x resolves to /x, whose only
     * ancestor is /, so the result is false. An IOException also gives false.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            File canonicalBase = base.getCanonicalFile();
            File current = target.getCanonicalFile().getParentFile();
            while (current != null) {
                if (current.equals(canonicalBase)) {
                    return true;
                }
                current = current.getParentFile();
            }
        } catch (IOException e) {
            UclLog.error(TAG, "[isInsideDir] exception:" + e.getMessage());
        }
        return false;
    }

    /**
     * 解析错误信息
     */
    public final ScanError parseErrorReason(String content) {
        ScanError error;
        switch (content) {
            case "low battery":
                error = ScanError.DEVICE_LOW_POWER;
                break;
            case "Insufficient disk space":
                error = ScanError.DEVICE_LOW_SPACE;
                break;
            case "busy":
                error = ScanError.DEVICE_BUSY;
                break;
            case "exception":
                error = ScanError.UNKNOW_ERROR;
                break;
            case "network error":
                error = ScanError.NETWORK_ERROR;
                break;
            case "write file error":
                error = ScanError.WRITE_ERROR;
                break;
            case "download error":
                error = ScanError.SYNC_ERROR;
                break;
            case "disconnect":
                error = ScanError.APP_NOT_OPEN;
                break;
            default:
                error = ScanError.REQUEST_FAIL;
                break;
        }
        return error;
    }

}
