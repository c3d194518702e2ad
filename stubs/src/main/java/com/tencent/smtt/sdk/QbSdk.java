// Stand-in for Tencent's X5 browser kernel SDK (outside code that can't be had here): no kernel is loaded;
// public static knobs let a test or example choose the init outcome, installed version and download result.
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {
    /** Kernel version reported by getTbsVersion; 0 means no kernel is installed. */
    public static int installedVersion = 0;
    /** Outcome passed to onViewInitFinished by initX5Environment. */
    public static boolean initSucceeds = true;
    /** Version recorded as installed when init succeeds. */
    public static int versionAfterInit = 1;
    public static boolean downloadWithoutWifi = false;
    public static final Map<String, Object> settings = new HashMap<>();

    private static TbsListener listener;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean success);
    }

    private QbSdk() {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        boolean result = initSucceeds;
        if (result) {
            installedVersion = versionAfterInit;
        }
        // Both callbacks run at once on the caller's thread, where the X5 SDK calls back later
        // from its background load.
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(result);
        }
    }

    public static void setTbsListener(TbsListener tbsListener) {
        listener = tbsListener;
    }

    public static void initTbsSettings(Map<String, Object> map) {
        if (map != null) {
            settings.putAll(map);
        }
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
        downloadWithoutWifi = enabled;
    }

    public static void reset(Context context) {
        // Only the version is cleared; X5's reset also deletes the kernel.
        installedVersion = 0;
    }

    public static int getTbsVersion(Context context) {
        return installedVersion;
    }

    /** Makes the registered listener hear a download finish with the given code. */
    public static void finishDownload(int code) {
        TbsListener current = listener;
        if (current != null) {
            current.onDownloadFinish(code);
        }
    }
}
