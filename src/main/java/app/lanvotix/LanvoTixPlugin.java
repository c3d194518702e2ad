/*
 * Exposes a Flutter method channel named lanvotix: attaching to an engine creates the channel on
 * the engine's binary messenger and installs this object as its handler, and detaching removes
 * that handler.
 */
package app.lanvotix;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Answers only getPlatformVersion on channel lanvotix; any other method gets notImplemented.
 */
public final class LanvoTixPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "lanvotix");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Requires a prior onAttachedToEngine, since channel is only assigned there.
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "getPlatformVersion")) {
            // The reply is "Android " followed by Build.VERSION.RELEASE, for example "Android 13"
            // when the release string is 13.
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }
}
