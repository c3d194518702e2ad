/*
 * Wraps each device endpoint as one blocking method that builds a form, posts it under baseUrl
 * through HttpPostUtils, and maps the reply into an HttpResult. Most methods share one path: a
 * null body becomes a failure with "network error"; otherwise the JSON is parsed into
 * DeviceResponse, and only a result equal to "success" gives a successful HttpResult, with data as
 * a string or parsed again into a typed object. For any other result, data is passed on as the
 * failure's second argument. Text that fastjson cannot parse makes parseObject throw out of the
 * calling method. downloadFile instead streams the raw response into a file or image.
 */
package app.cloud.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lorratro.lib.api.common.UnreDeviceInfo;
import com.lorratro.lib.api.common.UnreDeviceState;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.UnreMeasurementRules;
import com.lorratro.lib.api.common.UnreRescanData;
import com.lorratro.lib.hardware.HardwareStatus;
import com.lorratro.lib.http.consts.BitmapInfo;
import com.lorratro.lib.http.consts.DeviceResponse;
import com.lorratro.lib.http.consts.DownLoadFileInfo;
import com.lorratro.lib.http.consts.HttpResult;
import com.lorratro.lib.tasks.TaskState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.logging.UclLog;
import app.tasks.UnreTools;
import okhttp3.Response;
import okhttp3.FormBody;

//发送各种请求
public class ScanApiClient {


    /**
     * Every endpoint path is appended to this value. It is fixed once the class is initialized, so
     * a later change to AppConfig.baseUrl is not seen here.
     */
    public static final String baseUrl = AppConfig.baseUrl;


    //获取设备信息
    public HttpResult<UnreDeviceInfo> getDeviceInfo() {
        UclLog.info("http.HttpClient", "[getUnreDeviceInfo] start");
        FormBody requestBody = new FormBody.Builder()
                .build();
        // Uses a 3 s timeout, shorter than the 7 s most other calls use, so an unreachable device
        // fails fast.
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/getDeviceInfo", requestBody, 3);

        UclLog.info("http.HttpClient", "[getUnreDeviceInfo] result:" + result);

        if (result != null) {
            // data holds a JSON string nested inside the outer reply, and is parsed a second time
            // into UnreDeviceInfo.
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            // A missing result field also fails this check, because the constant is on the left of
            // equals and no NullPointerException can occur.
            if ("success".equals(response.result)) {
                UnreDeviceInfo parseObject = JSON.parseObject(response.data, UnreDeviceInfo.class);
                return new HttpResult<UnreDeviceInfo>(true, "", parseObject);
            } else {
                return new HttpResult<UnreDeviceInfo>(false, response.data);
            }
        }
        return new HttpResult<UnreDeviceInfo>(false, "network error");
    }

    // 开始扫描建图
    public HttpResult<String> startScan(UnreMeasurementRegion region,
                                        List<UnreMeasurementRules> rulers,
                                        String extras,
                                        String draw,
                                        String standards,
                                        List<Integer> coordinate,
                                        String ricentDrawType,
                                        String oldIds,
                                        String shockWarningThreshold,
                                        String feature,
                                        String old
    ) {
        // Asks the device to start a scan for one region. Ids taken from region are always sent,
        // optional arguments only when they are non-null, and on success the server's data is
        // returned as the task id.
        UclLog.info("http.HttpClient", "[StartScan] start");
        // FormBody.Builder.add rejects null values. Every key added without a guard therefore
        // needs a non-null value from the caller, including the region ids and
        // shockWarningThreshold.
        FormBody.Builder builder = new FormBody.Builder();

        // These keys are the names the server reads. Renaming a key changes the request.
        builder.add("taskId", region.unreId);

        builder.add("project", region.projectId);
        builder.add("building", region.buildingId);
        builder.add("suite", region.suiteId);
        builder.add("room", region.pointId);

        builder.add("floor", region.floorId);
        builder.add("stage", region.stageId);

        // The whole region also goes out as JSON, besides the separate id fields above.
        builder.add("region", JSON.toJSONString(region));

        builder.add("shockWarningThreshold", shockWarningThreshold);

        // Optional parts: a null argument leaves its key out of the form entirely rather than
        // sending an empty value.
        if (rulers != null) {
            builder.add("rulers", JSON.toJSONString(rulers));
        }
        if (draw != null) {
            builder.add("draw", draw);
        }
        if (extras != null) {
            builder.add("extras", extras);
        }
        if (standards != null) {
            builder.add("standards", standards);
        }
        if (coordinate != null) {
            // Serialized as a JSON array, e.g. a list of 3, 5 and 8 goes out as [3,5,8].
            builder.add("coordinate", JSON.toJSONString(coordinate));
        }
        if (ricentDrawType != null) {
            builder.add("ricentDrawType", ricentDrawType);
        }
        if (oldIds != null) {
            builder.add("oldIds", oldIds);
        }
        if (feature != null) {
            builder.add("feature", feature);
        }
        // old is always sent. When it is null, an empty UnreRescanData serialized by fastjson is
        // sent in its place, so the key is never absent.
        if (old != null) {
            builder.add("old", old);
        } else {
            builder.add("old", JSON.toJSONString(new UnreRescanData()));
        }

        if (region.regionDesc != null) {
            builder.add("details", region.regionDesc);
        }

        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/scan", requestBody, 7);
        UclLog.info("http.HttpClient", "[StartScan] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskId = response.data;
                // The data string is the task id and fills both the second argument and the
                // payload.
                return new HttpResult<String>(true, taskId, taskId);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }

    public HttpResult<String> getResult(String taskId) {
        // Fetches the result for taskId. On success the data string is returned unparsed, so its
        // format is left to the caller.
        UclLog.info("http.HttpClient", "[GetResult] start");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/getResult", requestBody, 7);
        UclLog.info("http.HttpClient", "[GetResult] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                return new HttpResult<String>(true, "", response.data);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }

    public HttpResult<DownLoadFileInfo> downloadFile(String file_url, String outPath) {
        // Asks the device for the file at file_url and writes it to outPath. A URL containing
        // ".jpg" or ".JPG" is decoded into a Bitmap and saved through UnreTools, which also
        // records the image size. Any other URL is written by UnreTools.writeFileByResponse.
        // Success in the returned HttpResult follows issuccess of the DownLoadFileInfo.
        UclLog.info("http.HttpClient", "[download] file_url:" + file_url);
        UclLog.info("http.HttpClient", "[download] outPath:" + outPath);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("fileUrl", file_url);
        FormBody requestBody = builder.build();

        Response response = HttpPostUtils.postForResponse(baseUrl + "/nuc/downloadFile", requestBody);
        if (response != null) {
            //file_url 含 .jpg 时按图片解码后写出, 否则直接写文件

            DownLoadFileInfo result = null;
            // A plain substring match in two spellings: "x.JPG" and "a.jpg?v=1" take this branch,
            // while "x.jpeg" or "x.Jpg" do not and are written as raw bytes instead.
            if (file_url.contains(".jpg") || file_url.contains(".JPG")) {
                UclLog.info("UnreTools", "[writeBitmapByResponse] outpath:" + outPath);
                UclLog.info("UnreTools", "[getPic] start");
                Bitmap bitmap = null;
                InputStream stream = null;
                try {
                    stream = response.body().byteStream();
                    // decodeStream returns null rather than throwing when the bytes are not a
                    // decodable image; the null check below handles that case.
                    bitmap = BitmapFactory.decodeStream(stream);
                    UclLog.info("UnreTools", "[getPic] success");
                } catch (Exception e) {
                    UclLog.info("UnreTools", "[getPic] error");
                    e.printStackTrace();
                } finally {
                    // Closing the body stream releases the response, because this branch never
                    // closes the Response object itself.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            UclLog.info("UnreTools", "[getPic] error2");
                            e.printStackTrace();
                        }
                    }
                }
                result = new DownLoadFileInfo();
                // Without a bitmap, info stays unset and the download counts as failed, which
                // gives "write file error".
                if (bitmap == null) {
                    UclLog.error("UnreTools", "[writeBitmapByResponse] bitmap null !!!");
                    result.issuccess = false;
                } else {
                    BitmapInfo bitmapInfo = new BitmapInfo();
                    bitmapInfo.width = bitmap.getWidth();
                    bitmapInfo.height = bitmap.getHeight();
                    result.info = bitmapInfo;
                    // Width and height are recorded even if saving to outPath then fails.
                    result.issuccess = UnreTools.saveBitmap(bitmap, outPath);
                }
            } else {
                result = UnreTools.writeFileByResponse(response, outPath);
            }
            // Both branches end in one message: "success" or "write file error". "download error"
            // below covers only a request that failed or did not return 200.
            return new HttpResult<DownLoadFileInfo>(result.issuccess, result.issuccess ? "success" : "write file error", result);

        }
        return new HttpResult<DownLoadFileInfo>(false, "download error");
    }


    //SCAN建图
    public HttpResult<String> updateScanMatchMatrix(String taskId,
                                                    String matrix,
                                                    String pointId
    ) {
        // Sends a match matrix for a task and a point. On success data fills both the second
        // argument and the payload.
        UclLog.info("http.HttpClient", "[updateScanMatchMatrix] start");
        UclLog.info("http.HttpClient", "[updateScanMatchMatrix] taskID：" + taskId);
        UclLog.info("http.HttpClient", "[updateScanMatchMatrix] autoPlanPointId：" + pointId);
        UclLog.info("http.HttpClient", "[updateScanMatchMatrix] matrix：" + matrix);
        FormBody.Builder builder = new FormBody.Builder();
        // pointId goes out as "autoPlanPointId".
        builder.add("taskId", taskId);
        builder.add("autoPlanPointId", pointId);
        builder.add("matrix", matrix);

        FormBody requestBody = builder.build();

        // 30 s timeout, the longest of any call here.
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/updateScanMatchMatrix", requestBody, 30);
        UclLog.info("http.HttpClient", "[updateScanMatchMatrix] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                return new HttpResult<String>(true, response.data, response.data);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }


    //SCAN建图
    public HttpResult<String> updateScanMatchWallMapping(
            String taskId,
            String drawWallId,
            String scanWallId,
            String pointId,
            String oldIds
    ) {
        // Records which drawn wall matches which scanned wall for a task and point. oldIds is
        // optional and is left out when null.
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] start");
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] taskID：" + taskId);
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] drawWallId：" + drawWallId);
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] scanWallId：" + scanWallId);
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] pointId：" + pointId);
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] oldIds：" + oldIds);
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("taskId", taskId);
        builder.add("drawWallId", drawWallId);
        builder.add("scanWallId", scanWallId);
        builder.add("autoPlanPointId", pointId);
        if (oldIds != null) {
            builder.add("oldIds", oldIds);
        }
        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/updateScanMatchWallMapping", requestBody, 30);
        UclLog.info("http.HttpClient", "[updateScanMatchWallMapping] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                return new HttpResult<String>(true, response.data, response.data);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }


    //获取设备状态
    public HttpResult<UnreDeviceState> getDeviceState() {
        // Posts an empty form. Nothing is logged on success; only a non-success reply logs the raw
        // body, and on success data is parsed again into UnreDeviceState.
        FormBody requestBody = new FormBody.Builder()
                .build();
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/getDeviceState", requestBody, 7);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);

            if ("success".equals(response.result)) {
                return new HttpResult<UnreDeviceState>(true, "", JSON.parseObject(response.data, UnreDeviceState.class));
            } else {
                UclLog.error("http.HttpClient", "[GetUnreDeviceState] result:" + result);
                return new HttpResult<UnreDeviceState>(false, response.data);
            }
        }
        return new HttpResult<UnreDeviceState>(false, "network error");
    }

    public HttpResult<String> reportFinish(String taskId) {
        // Reports that taskId's task is finished. On success the server's data fills both the
        // second argument and the payload.
        UclLog.info("http.HttpClient", "[ReportFinish] start");

        UclLog.info("http.HttpClient", "[ReportFinish] taskID：" + taskId);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/reportFinish", requestBody, 7);
        UclLog.info("http.HttpClient", "[ReportFinish] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                return new HttpResult<String>(true, response.data, response.data);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }

    public HttpResult<String> updateTaskId(String oldTaskId, String newTaskId) {

        UclLog.info("http.HttpClient", "[updateTaskID] oldID:" + oldTaskId);
        UclLog.info("http.HttpClient", "[updateTaskID] newID:" + newTaskId);
        FormBody.Builder builder = new FormBody.Builder();
        // The server reads these two keys, not the taskId key used by the other calls.
        builder.add("oldID", oldTaskId);
        builder.add("newID", newTaskId);

        FormBody requestBody = builder.build();
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/updateTaskID", requestBody, 7);
        UclLog.info("http.HttpClient", "[updateTaskID] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                return new HttpResult<String>(true, response.data, response.data);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }


    public HttpResult<HardwareStatus> getHardwareStatus() {
        // Same flow as getDeviceState, but written with an early return: a null body fails before
        // any parsing, and otherwise data is parsed into HardwareStatus.
        FormBody requestBody = new FormBody.Builder()
                .build();
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/querryDevicePowerAndSPace", requestBody, 7);
        //请求失败
        if (result == null) {
            UclLog.error("http.HttpClient", "[GetUnreDeviceState] result:" + result);//null
            return new HttpResult<HardwareStatus>(false, "network error");
        }

        //请求成功, result为接口返回的数据
        DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
        if ("success".equals(response.result)) {
            return new HttpResult<HardwareStatus>(true, "", JSON.parseObject(response.data, HardwareStatus.class));
        } else {
            UclLog.error("http.HttpClient", "[GetUnreDeviceState] result:" + result);//返回的数据
            return new HttpResult<HardwareStatus>(false, response.data);
        }
    }

    public HttpResult<String> cancelMatch(String taskId) {
        // Cancels matching for taskId. On success data, held here as taskState, fills both the
        // second argument and the payload.
        UclLog.info("http.HttpClient", "[cancelMatch] taskId:" + taskId);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/cancelmatch", requestBody, 7);
        UclLog.info("http.HttpClient", "[cancelMatch] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskState = response.data;
                return new HttpResult<String>(true, taskState, taskState);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }

        return new HttpResult<String>(false, "network error");
    }


    //查询服务端和设备的具体状态信息线程状态
    public HttpResult<List<TaskState>> queryTaskStates() {


        // Posts an empty form, so one call asks for the state of all tasks at once.
        FormBody requestBody = new FormBody.Builder().build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/queryState2", requestBody, 7);
        UclLog.info("http.HttpClient", "[QueryState] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                // The anonymous TypeReference subclass keeps the generic type ArrayList<TaskState>
                // at runtime, so fastjson builds TaskState elements rather than plain maps. The
                // raw JSON is also kept as the second argument.
                List<TaskState> taskStates = JSON.parseObject(response.data, new TypeReference<ArrayList<TaskState>>() {
                });
                return new HttpResult<List<TaskState>>(true, response.data, taskStates);
            } else {
                return new HttpResult<List<TaskState>>(false, response.data);
            }
        }
        return new HttpResult<List<TaskState>>(false, "network error");
    }


    public HttpResult<String> finishMatch(String taskId) {
        // Same request and reply handling as cancelMatch, sent to the finishmatch endpoint.
        UclLog.info("http.HttpClient", "[finishMatch] taskId:" + taskId);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();
        String result = HttpPostUtils.postForString(baseUrl + "/nuc/finishmatch", requestBody, 7);
        UclLog.info("http.HttpClient", "[finishMatch] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskState = response.data;
                return new HttpResult<String>(true, taskState, taskState);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }

        return new HttpResult<String>(false, "network error");
    }


    public HttpResult<String> cleanDevice() {
        // Posts an empty form to the clean endpoint. On success the returned data, held in taskId,
        // fills both the second argument and the payload.
        UclLog.info("http.HttpClient", "[cleanDevice] start");

        FormBody requestBody = new FormBody.Builder()
                .build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/clean", requestBody, 7);
        UclLog.info("http.HttpClient", "[cleanDevice] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskId = response.data;
                return new HttpResult<String>(true, taskId, taskId);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }

        return new HttpResult<String>(false, "network error");
    }


    //获取匹配数据
    public HttpResult<String> getMatchData(String taskId) {
        // Fetches match data for taskId as an unparsed string, placed in both the second argument
        // and the payload.
        UclLog.info("http.HttpClient", "[getMatchData] taskId:" + taskId);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/getMatchData", requestBody, 7);
        UclLog.info("http.HttpClient", "[getMatchData] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskStateData = response.data;
                return new HttpResult<String>(true, taskStateData, taskStateData);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }


    public HttpResult<String> getPtsenPath(String taskId) {
        // Same request shape as getMatchData, sent to getPtsenPath. The data string is returned
        // unparsed.
        UclLog.info("http.HttpClient", "[getPtsenPath] taskId:" + taskId);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("taskId", taskId);
        FormBody requestBody = builder.build();

        String result = HttpPostUtils.postForString(baseUrl + "/nuc/getPtsenPath", requestBody, 7);
        UclLog.info("http.HttpClient", "[getPtsenPath] result:" + result);

        if (result != null) {
            DeviceResponse response = JSON.parseObject(result, DeviceResponse.class);
            if ("success".equals(response.result)) {
                String taskStateData = response.data;
                return new HttpResult<String>(true, taskStateData, taskStateData);
            } else {
                return new HttpResult<String>(false, response.data);
            }
        }
        return new HttpResult<String>(false, "network error");
    }


}
