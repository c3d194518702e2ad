/*
 * Runs one image compression request from a Flutter method call and answers that call. When run,
 * it reads the call's arguments, fills in defaults and hands everything to
 * ImageUtil.compressImage. It then posts either a success or an error reply to the stored result
 * through TaskExecutor's main-thread dispatch.
 */
package io.flutter.plugins.camera;

import android.content.Context;
import android.util.Log;

import app.tasks.TaskExecutor;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 压缩图片任务
 */
public class CompressImageTask implements Runnable {

    private final Context context;
    private final MethodChannel.Result result;
    private final MethodCall call;

    public CompressImageTask(Context context, MethodChannel.Result result, MethodCall call) {
        this.context = context;
        this.result = result;
        this.call = call;
    }

    @Override
    public void run() {
        try {
            // Absent arguments get defaults: quality 75, resolution 1920 as the long-side pixel
            // limit, and save/compress false. path, water and to pass through unchanged, so a
            // missing "to" overwrites the source file.
            Integer quality = call.argument("quality");
            Boolean isSave = call.argument("save");
            Boolean isCompress = call.argument("compress");
            Integer resolution = call.argument("resolution");
            ImageUtil.compressImage(
                    context,
                    call.argument("path"),
                    call.argument("water"),
                    call.argument("to"),
                    quality == null ? 75 : quality,
                    isSave != null && isSave,
                    isCompress != null && isCompress,
                    resolution == null ? 1920 : resolution
            );
            TaskExecutor.getInstance().runOnMainThread(this::notifySuccess);
        } catch (Exception e) {
            // Any exception from loading, processing or saving lands here. The caller only gets a
            // fixed error code and message, while the cause goes to the log.
            Log.w("CompressImageTask", e);
            TaskExecutor.getInstance().runOnMainThread(this::notifyError);
        }
    }

    /**
     * 通知成功
     */
    private void notifySuccess() {
        result.success(true);
    }

    /**
     * 通知失败
     */
    private void notifyError() {
        result.error("保存相册图片失败", "保存相册图片失败", null);
    }
}
