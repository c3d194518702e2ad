package app.cloud.request;

import java.util.concurrent.TimeUnit;

import app.logging.UclLog;
import o.c0;
import o.e0;
import o.f0;
import o.f_2;
import o.g0;

public class HttpPostUtils {

    //有返回值
    public static String postForString(String url, f0 params, long timeout) {
        // A new client is built on every call, so requests share no connection state. timeout is
        // applied, in seconds, to two of its settings.
        c0 client = new c0.a_2()
                .d(timeout, TimeUnit.SECONDS)
                .N(timeout, TimeUnit.SECONDS)
                .b();
        e0 request = new e0.a_2()
                .m(url)
                .k(params)
                .b();
        f_2 call = client.x(request);
        try {
            g0 response = call.T();
            // Only exactly 200 counts as success, so other 2xx codes also return null. Every
            // failure maps to null, and callers can tell the causes apart only through the log.
            if (response.f() == 200) {
                // The whole body is read into one string.
                String resultJson = response.a().i();
                return resultJson;
            } else {
                UclLog.error("http.PostUtils", "[doPost] url:" + url);
                UclLog.error("http.PostUtils", "[doPost] code:" + response.f());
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

    //返回文件流
    //下载文件
    public static g0 postForResponse(String url, f0 params) {
        // Fixed settings of 10, 60 and 60 seconds are used, and no caller timeout applies.
        c0 client = new c0.a_2()
                .d(10, TimeUnit.SECONDS)
                .N(60, TimeUnit.SECONDS)
                .P(60, TimeUnit.SECONDS)
                .b();
        e0 request = new e0.a_2()
                .m(url)
                .k(params)
                .b();
        f_2 call = client.x(request);
        try {
            g0 response = call.T();
            if (response.f() == 200) {
                // The response is returned with its body unread, and the caller is left to read
                // it.
                return response;
            } else {
                UclLog.error("http.PostUtils", "[doPost] url:" + url);
                UclLog.error("http.PostUtils", "[doPost] code:" + response.f());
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
