/*
 * Drives setup of the X5 web engine through the Tencent TBS SDK (QbSdk). If a core already appears
 * present, initX5 reports success at once. Otherwise it applies loader and download settings,
 * starts environment initialization and registers a listener for download and install progress.
 * TbsPreInitCallback passes the outcome to the caller's InitCallback, and on failure it reapplies
 * the settings and resets the SDK. A static download code, written by the listener, is read by
 * isInstalled.
 */
package app.platform.view;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class TbsManager {
    public static final TbsManager INSTANCE = new TbsManager();
    /**
     * Last code passed to onDownloadFinish; isInstalled counts only the value 110 as an installed
     * core.
     */
    private static int downloadResult = 0;

    public static final class TbsPreInitCallback implements QbSdk.PreInitCallback {
        final InitCallback callback;
        final Context context;

        TbsPreInitCallback(InitCallback initCallback, Context context) {
            this.callback = initCallback;
            this.context = context;
        }

        @Override
        public void onViewInitFinished(boolean success) {
            Log.e("TBS内核", "onViewInitFinished:" + success);
            if (success) {
                // A null callback is allowed and then no result is reported.
                if (this.callback != null) {
                    this.callback.onResult(true);
                }
                Log.e("TBS内核", "initFinish:" + success);
                return;
            }
            // On failure the callback hears false first, then the settings are reapplied and the
            // SDK is reset with the stored context.
            if (this.callback != null) {
                this.callback.onResult(false);
            }
            TbsManager.INSTANCE.applySettings();
            QbSdk.reset(this.context);
        }

        @Override
        public void onCoreInitFinished() {
            Log.e("TBS内核", "onCoreInitFinished");
        }
    }

    public static final class TbsEventListener implements TbsListener {
        TbsEventListener() {
        }

        @Override
        public void onInstallFinish(int code) {
            Log.e("TBS内核", "安装完成");
        }

        @Override
        public void onDownloadProgress(int progress) {
            Log.e("TBS内核", "下载进度 " + progress);
        }

        @Override
        public void onDownloadFinish(int code) {
            Log.e("TBS内核", "下载完成" + code);
            TbsManager.INSTANCE.setDownloadResult(code);
        }
    }

    private TbsManager() {
    }

    public final void initX5(Context context, InitCallback initCallback) {
        // When a core is already installed no SDK call is made and the callback, if given, gets
        // true immediately.
        if (!isInstalled(context)) {
            applySettings();
            QbSdk.initX5Environment(context, new TbsPreInitCallback(initCallback, context));
            QbSdk.setTbsListener(new TbsEventListener());
        } else if (initCallback != null) {
            initCallback.onResult(true);
        }
    }

    private final void applySettings() {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("use_speedy_classloader", Boolean.TRUE);
        hashMap.put("use_dexloader_service", Boolean.TRUE);
        QbSdk.initTbsSettings(hashMap);
        // Lets the core download on networks other than Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
    }

    public final boolean isInstalled(Context context) {
        // True when the last download code is 110 or the SDK reports a nonzero core version; with
        // no download yet and version 0 the result is false.
        return downloadResult == 110 || QbSdk.getTbsVersion(context) != 0;
    }

    public final void setDownloadResult(int result) {
        downloadResult = result;
    }
}
