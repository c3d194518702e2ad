/*
 * Calls the cloud platform at AppConfig.unreUrl to download project profiles, upload measurement
 * results and fetch storage access keys. It also posts issue reports to a separately configured
 * URL. Most calls go through postSigned, which adds a timestamp and an MD5 token over the sorted
 * parameter values plus the access secret, posts them as a form, and unwraps the CloudResponse
 * envelope. reportIssues goes through postJson instead. Both helpers throw CloudException on a
 * missing reply or an error envelope, and the public methods catch it and every other exception,
 * reporting failure through an HttpResult or a false return.
 */
package app.cloud.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorratro.lib.alioss.AliYunKeys;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.cloud.download.DownLoadResult;
import com.lorratro.lib.http.consts.CloudError;
import com.lorratro.lib.http.consts.CloudResponse;
import com.lorratro.lib.http.consts.HttpResult;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import app.aliyun.StationUtils;
import app.config.AppConfig;
import app.file.FileManager;
import app.logging.UclLog;
import app.tasks.UnreTools;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class CloudRequest {
    private final static String tag = "CloudRequest";
    /**
     * baseUrl copies AppConfig.unreUrl once, when the class initializes; a later change to
     * AppConfig.unreUrl has no effect here unless baseUrl itself is reassigned.
     */
    public static String baseUrl = AppConfig.unreUrl;

    public static HttpResult<DownLoadResult> downloadProjectProfiles(String appId, String deviceId, String cloudParam) {
        String downloadUrl = baseUrl + "/open/ricent/downloadProjectProfiles";
        // A TreeMap keeps keys sorted, which fixes the order in which postSigned concatenates
        // values for the token: here appId, deviceId, params, then the timestamp it adds.
        Map<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("appId", appId);
        paramsMap.put("deviceId", deviceId);
        paramsMap.put("params", cloudParam);

        HttpResult<DownLoadResult> registerRet;
        try {
            String res = postSigned(downloadUrl, paramsMap);
            // The raw data is written to download.json under FileManager.rootDir before parsing,
            // so the file holds the reply even when it does not parse into DownLoadResult.
            FileManager.writeFile(res, FileManager.rootDir + "/download.json");
            UclLog.info(tag, "[Download] res:" + res);
            DownLoadResult result = JSON.parseObject(res, DownLoadResult.class);
            registerRet = new HttpResult<>(true, "" , result);
        } catch (CloudException e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[Download] CloudeException error:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[Download] Exception error:" + e.getMessage());
            e.printStackTrace();
        }
        return registerRet;
    }

    /**
     * Returns true only when the signed post returns data containing the text "success". Any
     * exception, including a NullPointerException from a null region, time or envData, is logged
     * and gives false.
     */
    public static boolean uploadMeasurementResult(UnreMeasurementRegion unreMeasurementRegion, String nucId, String nucVersion, String time, JSONArray files, JSONArray datas, JSONObject envData, String ispass, String oldTaskId, String pointDesc) {
        String uploadUrl = baseUrl + "/open/ricent/uploadMeasurementResult";
        try {
            JSONObject result = new JSONObject();
            result.put("projectId", unreMeasurementRegion.projectId);
            result.put("stageId", unreMeasurementRegion.stageId);
            result.put("buildingId", unreMeasurementRegion.buildingId);
            result.put("floorId", unreMeasurementRegion.floorId);
            result.put("suiteId", unreMeasurementRegion.suiteId);
            result.put("pointId", unreMeasurementRegion.pointId);
            if(pointDesc != null){
                result.put("pointDesc", pointDesc);
            }
            // task_id is the region's unreId joined by "_" to UnreTools.getUniqueId(unreId, true).
            // mergeId below is built the same way from oldTaskId, so a null oldTaskId gives the
            // text "null" before the underscore.
            result.put("task_id", unreMeasurementRegion.unreId+"_" + UnreTools.getUniqueId(unreMeasurementRegion.unreId, true));
            result.put("nucId", nucId);
            result.put("nucVersion", nucVersion);
            // Every hyphen becomes a slash, so "a-b-c" is sent as "a/b/c".
            result.put("measuretime", time.replace("-", "/"));
            result.put("dataExtVersion", "normal_v1.0");
            result.put("files", files);
            result.put("data", datas);

            // envData is changed in place, so the caller's object changes as well. When
            // getUniqueId(prev_task_id, false) returns non-null, prev_task_id is rewritten as
            // prev_task_id + "_" + that id; a null result leaves it untouched.
            String prev_task_id = envData.getString("prev_task_id");
            UclLog.info(tag, "[upload] prev_task_id:" + prev_task_id);
            String oldId = UnreTools.getUniqueId(prev_task_id, false);
            if(oldId != null) {
                envData.put("prev_task_id",prev_task_id+ "_" + oldId);
            }
            result.put("envData", envData);
            result.put("ispass", ispass);

            result.put("mergeId", oldTaskId + "_" + UnreTools.getUniqueId(oldTaskId, true));

            JSONObject clientInfo = new JSONObject();
            clientInfo.put("manufacturer", AppConfig.manufacturer);
            String uniqueDeviceId = AppConfig.uniqueDeviceId;
            clientInfo.put("uniqueDeviceId", uniqueDeviceId);
            clientInfo.put("model", AppConfig.model);
            clientInfo.put("OSVersionCode", AppConfig.sdkVersionCode);
            clientInfo.put("OSVersionName", AppConfig.sdkVersionName);
            clientInfo.put("sdkVersion",
                    "ucl360lib:"+ "ACME" + "-" + "1.12.29");

            result.put("sdkClientInfo", clientInfo);
            // Sorted keys give the signed order appId, deviceId, params and timestamp; postSigned
            // adds timestamp and then token.
            Map<String, String> paramsMap = new TreeMap<>();
            paramsMap.put("appId", AppConfig.accessKey);
            paramsMap.put("deviceId", uniqueDeviceId);
            paramsMap.put("params", result.toJSONString());
            // The exact params JSON is saved to upload.json under rootDir before sending, so it is
            // kept even when the post fails.
            FileManager.writeFile(result.toJSONString(), FileManager.rootDir + "/upload.json");
            String res = postSigned(uploadUrl, paramsMap);
            UclLog.info(tag, "[upload] res:" + res);
            if(res == null){
                return false;
            }

            // res is the data field of a success envelope, so this checks that text for the
            // substring "success"; any other text gives false.
            if(res.contains("success")){
                return true;
            }else {
                return false;
            }
        } catch (CloudException e) {
            UclLog.error(tag, "[upload] CloudeException error:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            UclLog.error(tag, "[upload] Exception error:" + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches storage access keys through a signed post carrying a sessionid parameter, then
     * parses the reply data into AliYunKeys.
     */
    public static HttpResult<AliYunKeys> getAccessToken() {
        String getAccessTokenUrl = baseUrl + "/storage/aliyun/getAccessToken";

        Map<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("sessionid", "YOUR_SESSION_ID");

        HttpResult<AliYunKeys> registerRet;
        try {
            String res = postSigned(getAccessTokenUrl, paramsMap);
            AliYunKeys aliYunKeys = JSON.parseObject(res, AliYunKeys.class);
            registerRet = new HttpResult<>(true, "", aliYunKeys);
        } catch (CloudException e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[getAccessToken] CloudeException error:" + e.getMessage());
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[getAccessToken] error:" + e.getMessage());
            e.printStackTrace();
        }

        return registerRet;
    }

    /**
     * 上报问题点的
     */
    public static HttpResult<String> reportIssues(Map<String, String> params) {
        // The full endpoint comes from businessConfig rather than from baseUrl, and the params map
        // is sent as unsigned JSON.
        String reportIssueUrl = AppConfig.businessConfig.reportIssueUrl;
        UclLog.info(tag, "[reportIssues] url:" + reportIssueUrl);

        HttpResult<String> registerRet;
        try {
            String json = JSON.toJSONString(params);
            String res = postJson(reportIssueUrl, json);
            UclLog.info(tag, "[reportIssues] res:" + res);
            registerRet = new HttpResult<>(true, "", res);
        } catch (CloudException e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[reportIssues] CloudeException error:" + e.getMessage());
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[reportIssues] error:" + e.getMessage());
            e.printStackTrace();
        }
        return registerRet;
    }

    /**
     * Makes a single attempt with no retry loop. A null reply throws CloudException 404 "network
     * error", and a non-success envelope has its data parsed as a CloudError that becomes the
     * thrown exception. The value 7 is passed through to HttpPostUtils unchanged.
     */
    public static String postJson(String url, String content) throws CloudException {
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json"), content);
        String data = HttpPostUtils.postForString(url, jsonBody, 7);
        if (data == null) {
            throw new CloudException(404, "network error");
        }
        CloudResponse ret = JSON.parseObject(data, CloudResponse.class);
        if ("success".equals(ret.result)) {
            data = ret.data;
        } else {
            CloudError error = JSON.parseObject(ret.data, CloudError.class);
            throw new CloudException(error.code, error.msg);
        }
        return data;
    }

    /**
     * @param postParams 后台接口请求的参数
     * @return 后台接口请求结果
     * @throws CloudException 请求失败
     */
    public static String postSigned(String reqUrl, Map<String, String> postParams) throws CloudException {
        // postParams is changed in place: timestamp is added before signing and token after, so
        // token never feeds its own hash. Reusing the same map for a second call would include the
        // old token among the signed values. Callers pass a TreeMap so that iteration follows key
        // order.
        FormBody.Builder formBody = new FormBody.Builder();
        // Milliseconds since the epoch, so each call signs a different value set.
        long ts = new Date().getTime();
        postParams.put("timestamp", String.valueOf(ts));
        String signed = "";
        String secKey = AppConfig.accessSecret;
        // the token signs the concatenated values (in key order) plus the secret key
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            // With appId "a", deviceId "d", params "p" and timestamp "1700", signed becomes
            // "adp1700" and the token is StationUtils.md5Hex("adp1700" + accessSecret). A null
            // value is appended as the text "null".
            signed += entry.getValue();
        }
        String token = StationUtils.md5Hex(signed + secKey);
        postParams.put("token", token);

        // The form carries every entry, including timestamp and token, in the map's iteration
        // order.
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            formBody.add(entry.getKey(), entry.getValue());
        }

        String res = HttpPostUtils.postForString(reqUrl, formBody.build(), 15);
        if (res == null) {
            throw new CloudException(404, "network error");
        }
        // Same envelope handling as postJson, except that the error data is logged before it is
        // parsed into a CloudError.
        CloudResponse ret = JSON.parseObject(res, CloudResponse.class);
        String data;
        if ("success".equals(ret.result)) {
            data = ret.data;
        } else {
            CloudError error = JSON.parseObject(ret.data, CloudError.class);
            UclLog.info(tag, "error:" + ret.data);
            throw new CloudException(error.code, error.msg);
        }
        return data;
    }
}
