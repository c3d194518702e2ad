/*
 * Registers one method channel when attached to the engine and hands each compressImage call to a
 * CompressImageTask, together with the application context, the call and its result, submitted
 * through TaskExecutor so the work leaves the calling thread; every other method is answered
 * notImplemented.
 */
package io.flutter.plugins.camera;

import android.content.Context;

import java.util.concurrent.Executors;

import app.tasks.TaskExecutor;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers compressImage on channel plugins.flutter.io/camera by running CompressImageTask on the
 * task executor's thread; any other method gets notImplemented.
 */
public final class CameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/camera");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; channel and context keep their values until a later attach
        // replaces them.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("compressImage".equals(call.method)) {
            // This method never replies on this path; the result is passed on and answered by the
            // task.
            TaskExecutor.getInstance().submitTask(Executors.callable(new CompressImageTask(context, result, call)));
        } else {
            result.notImplemented();
        }
    }
}
