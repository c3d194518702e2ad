/*
 * Static wrapper over Log4a that prefixes every tag with tagPrefix. Debug output obeys enabled,
 * error and info always log, and flush obeys flushEnabled.
 */
package app.logging;

import app.config.AppConfig;
import me.pqpo.librarylog4a.Log4a;

/**
 * 日志类，debug，error，info
 */
public class UclLog {
    public static boolean enabled = AppConfig.baseUrl == AppConfig.baseUrl;
    public static String tagPrefix = "UCL360SDK.";
    // 是否刷新日志
    public static boolean flushEnabled = true;

    //刷新日志
    public static void flush() {
        if (flushEnabled)
            Log4a.flush();
    }

    public static void debugWithCode(String tag, int code, String msg) {
        if (enabled) {
            // Code 5 with message "x" is logged as "code:5 ,msg=x" under the prefixed tag.
            Log4a.d(tagPrefix + tag, "code:" + code + " ,msg=" + msg);
        }
    }

    //打印日志
    public static void debug(String tag, String msg) {
        if (enabled) {
            Log4a.d(tagPrefix + tag, msg);
        }
    }

    //错误日志
    public static void error(String tag, String msg) {
        // Not gated by enabled, so errors are logged even when debug output is off.
        Log4a.e(tagPrefix + tag, msg);
    }

    //消息日志
    public static void info(String tag, String msg) {
        Log4a.i(tagPrefix + tag, msg);
    }

}
