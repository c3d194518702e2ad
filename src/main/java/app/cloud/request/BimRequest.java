/*
 * Sends JSON requests to the BIM service at AppConfig.businessConfig.BIMUrl. Three calls are made:
 * one uploads measured data, one queries data by task id, and one creates wall-face features. Each
 * public method builds a string map, serializes it with fastjson and passes it to doPost. doPost
 * posts it, retries when no reply comes back, and unwraps the CloudResponse envelope. Each caller
 * turns the outcome into an HttpResult: success with the unwrapped data string, or failure with
 * the exception's message, so no exception leaves these methods.
 */
package app.cloud.request;

import com.alibaba.fastjson.JSON;
import com.lorratro.lib.http.consts.CloudError;
import com.lorratro.lib.http.consts.CloudResponse;
import com.lorratro.lib.http.consts.HttpResult;

import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import app.logging.UclLog;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BimRequest {

    /**
     * The keys result and region are always put in the map, while url is put only when it is
     * non-null.
     */
    public static HttpResult<String> uploadTask(String result, String region, String url) {
        final String tag = "BimRequest";
        String reqUrl = AppConfig.businessConfig.BIMUrl + "/uploadMeasuredData";
        UclLog.info(tag, "[uploadTask] url:" + reqUrl);

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("result", result);
        paramsMap.put("region", region);
        if (url != null) {
            paramsMap.put("url", url);
        }
        HttpResult<String> registerRet;
        try {
            String res = doPost(reqUrl, JSON.toJSONString(paramsMap));
            UclLog.info(tag, "[uploadTask] res:" + res);

            registerRet = new HttpResult<>(true, "" , res);
        } catch (CloudException e) {
            UclLog.error(tag, "[uploadTask] CloudeException error:" + e.getMessage());
            registerRet = new HttpResult<>(false, e.getMessage());
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[uploadTask] error:" + e.getMessage());
            e.printStackTrace();
        }
        return registerRet;
    }

    /**
     * 重复上传3次
     */
    public static String doPost(String reqUrl, String content) throws CloudException {
        // Returns the data field of the service's reply envelope, or throws CloudException when no
        // reply arrives or the envelope reports an error.
        String data;
        // The body is built once and reused for every attempt of the loop below.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json"), content);
        int failedTime = 0;
        while (true) {
            data = HttpPostUtils.postForString(reqUrl, jsonBody, 15);
            if (data == null) {
                // Only null replies are retried: failedTime goes 1, 2, 3, and the third null
                // throws 404 "network error", so at most three posts are made. Any non-null reply,
                // even an error envelope, ends the loop at once.
                if (++failedTime == 3) {
                    throw new CloudException(404, "network error");
                }
                continue;
            }
            break;
        }
        UclLog.error("BimRequest", "[uploadTask][doPost] res:" + data);
        CloudResponse ret = JSON.parseObject(data, CloudResponse.class);
        // A result of "success" means data holds the payload; any other result, including null, is
        // handled as an error whose data is itself a JSON CloudError.
        if ("success".equals(ret.result)) {
            data = ret.data;
        } else {
            CloudError error = JSON.parseObject(ret.data, CloudError.class);
            // The thrown exception's message is the service's msg, which callers copy into their
            // failed HttpResult.
            throw new CloudException(error.code, error.msg);
        }
        return data;
    }

    /**
     * 拉取作业中的历史文件的id
     * @return 拉取是否成功
     */
    public HttpResult<String> downloadOldIds(String taskId) {
        // Asks /queryDataByTaskId for the given taskId and returns the reply's data as a raw
        // string; parsing it is left to the caller.
        final String tag = "BimRequest";
        UclLog.info(tag, "[downloadOldIds] taskId:" + taskId);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("taskId", taskId);

        HttpResult<String> registerRet;
        try {
            String res = doPost(AppConfig.businessConfig.BIMUrl + "/queryDataByTaskId", JSON.toJSONString(paramsMap));
            UclLog.info(tag, "[downloadOldIds] result:" + res);

            registerRet = new HttpResult<>(true, "", res);
        } catch (CloudException e) {
            UclLog.error(tag, "[downloadOldIds] CloudeException error:" + e.getMessage());
            registerRet = new HttpResult<>(false, e.getMessage());
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[downloadOldIds] error:" + e.getMessage());
            e.printStackTrace();
        }
        return registerRet;
    }

    /**
     * 上传图片特征
     * @return 上传是否成功
     */
    public HttpResult<String> uploadFeature(String stageid, String features){
        final String tag = "BimRequest";
        UclLog.info(tag, "[uploadFeature] stageId:" + stageid);

        Map<String, String> paramsMap = new HashMap<>();
        // The key is sent exactly as "stageid". features is an already-serialized string, so it is
        // embedded in the JSON as a string value, not as a nested object.
        paramsMap.put("stageid", stageid);
        paramsMap.put("features", features);

        HttpResult<String> registerRet;
        try {
            String res = doPost(AppConfig.businessConfig.BIMUrl + "/createWallFaceFeature", JSON.toJSONString(paramsMap));
            UclLog.info(tag, "[uploadFeature] result:" + res);

            registerRet = new HttpResult<>(true, "", res);
        } catch (CloudException e) {
            UclLog.error(tag, "[uploadFeature] CloudeException error:" + e.getMessage());
            registerRet = new HttpResult<>(false, e.getMessage());
        } catch (Exception e) {
            registerRet = new HttpResult<>(false, e.getMessage());
            UclLog.error(tag, "[uploadFeature] error:" + e.getMessage());
            e.printStackTrace();
        }
        return registerRet;
    }
}
