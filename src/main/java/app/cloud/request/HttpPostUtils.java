/*
 * Sends a request body by HTTP POST through OkHttp and reduces the outcome to either a usable
 * value or null. Each call builds its own client and runs the request synchronously, so the caller
 * blocks until it finishes or times out. postForString reads the whole reply as text, while
 * postForResponse hands back the still-open response for streaming. Any status other than 200, and
 * any exception, is logged and turned into null.
 */
package app.cloud.request;

import java.util.concurrent.TimeUnit;

import app.logging.UclLog;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Response;

public class HttpPostUtils {

    //有返回值
    public static String postForString(String url, RequestBody params, long timeout) {
        // The timeout is in seconds and bounds connecting and each read separately, so 7 means at
        // most 7 s of silence on the socket, not 7 s in total.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(params)
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            // Only exactly 200 counts as success; a 201 or 204 also yields null.
            if (response.code() == 200) {
                // string() reads the whole body into memory and closes it.
                return response.body().string();
            } else {
                UclLog.error("http.PostUtils", "[doPost] url:" + url);
                UclLog.error("http.PostUtils", "[doPost] code:" + response.code());
                response.close();
                return null;
            }
        } catch (Exception e) {
            // Connection failures, timeouts and read errors all land here, and give the same null
            // as a non-200 reply.
            UclLog.error("http.PostUtils", "[doPost] url:" + url);
            UclLog.error("http.PostUtils", "[doPost] error type:" + e.getClass());
            UclLog.error("http.PostUtils", "[doPost] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    //返回文件流
    //下载文件
    public static Response postForResponse(String url, RequestBody params) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(params)
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response.code() == 200) {
                // Returned open: the caller now owns the body and must read and close it to
                // release the connection.
                return response;
            } else {
                UclLog.error("http.PostUtils", "[doPost] url:" + url);
                UclLog.error("http.PostUtils", "[doPost] code:" + response.code());
                response.close();
                return null;
            }
        } catch (Exception e) {
            UclLog.error("http.PostUtils", "[doPost] url:" + url);
            UclLog.error("http.PostUtils", "[doPost] error type:" + e.getClass());
            UclLog.error("http.PostUtils", "[doPost] error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
