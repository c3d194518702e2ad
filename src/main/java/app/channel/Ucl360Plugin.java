/*
 * Connects a Flutter app to the UnreUtils device SDK through one method channel and five event
 * channels, all created in onAttachedToEngine. onMethodCall sends each method name either to an
 * SDK call that replies at once on the platform thread, or to a job on a single-thread executor
 * whose reply is posted back to the main looper through handler. SDK callbacks for scan, download,
 * upload and hardware status become JSON strings. They are pushed to whichever sink onListen
 * stored for the matching eventName. Init must come first: it registers the scan and hardware
 * callbacks and sets ready, which gates the periodic connection report. onDetachedFromEngine
 * unregisters the hardware listener, detaches the handlers and shuts both executors down.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lorratro.lib.api.UnreUtils;
import com.lorratro.lib.api.callback.DeviceHardwareStatusListener;
import com.lorratro.lib.api.callback.OnDownLoadListener;
import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.callback.OnUpLoaderListener;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;
import com.lorratro.lib.api.common.UnreException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * One instance is the handler for the method channel and the stream handler for all five event
 * channels, so its fields hold the per-channel sinks and the executors shared by every queued job.
 */
public final class Ucl360Plugin
        implements
            FlutterPlugin,
            MethodChannel.MethodCallHandler,
            EventChannel.StreamHandler
{
    /**
     * Set once in onAttachedToEngine; every SDK call that needs a Context reads it here, and a
     * null value raises an uninitialized-property exception instead of being passed on.
     */
    private Context applicationContext;

    /**
     * Kept so onDetachedFromEngine can remove the call handler; its null check there also gates
     * the rest of the teardown chain.
     */
    private MethodChannel methodChannel;

    /**
     * All five EventChannel fields share this object as stream handler, so onListen and onCancel
     * tell them apart only by the eventName argument, not by which channel object is calling.
     */
    private EventChannel scanEventChannel;

    /**
     * Non-null only between an onListen and an onCancel naming the scan channel; scan callbacks
     * copy it to a local first and drop the event when it is null.
     */
    private MainThreadEventSink scanSink;

    private EventChannel connectStatusChannel;

    /**
     * Receives one boolean per polling tick from the scheduled task in onAttachedToEngine, and
     * only while ready is true.
     */
    private MainThreadEventSink connectStatusSink;

    private EventChannel downloadChannel;

    /**
     * Written by onListen and onCancel; read by downloadListener each time the SDK reports
     * progress or completion.
     */
    private MainThreadEventSink downloadSink;

    private EventChannel hardwareChannel;

    /**
     * Target of onHardwareStatus; stays null until Dart listens with the hardware channel name,
     * and events arriving before then are dropped.
     */
    private MainThreadEventSink hardwareSink;

    private EventChannel uploadChannel;

    /**
     * Receives both per-item upload events and the final upload result from uploadListener.
     */
    private MainThreadEventSink uploadSink;

    /**
     * Single-thread executor, so queued SDK jobs run one at a time in submission order; an init
     * queued before other jobs therefore finishes before any of them starts.
     */
    private ExecutorService executorService;

    /**
     * Drives the connection polling; the task scheduled in onAttachedToEngine is the only one ever
     * submitted to it.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * Bound to the main looper; worker jobs post their replies through it so that
     * MethodChannel.Result is answered on the platform thread, as Flutter requires.
     */
    private Handler handler;

    /**
     * Written by initUnreSdk on the executor thread; it makes a repeat init skip SDK setup and
     * makes detach unregister the hardware listener only when init succeeded.
     */
    private boolean sdkInitialized;

    /**
     * Volatile because the polling thread reads it while the executor thread (init) and the
     * platform thread (inMuteMode) write it; false pauses connection reports without cancelling
     * the schedule.
     */
    private volatile boolean ready;
    /**
     * Registered with the SDK by registerScanCallback; both methods wrap the SDK data with
     * scanStatusJson and push it to scanSink as a success event, never as an error event.
     */
    private final OnScanListener scanCallback = new OnScanListener() {
        // Both branches report progress 100, so a listener tells success from failure by the
        // status field. Example: isSuccess true, data "D", region "R" sends status finished,
        // progress 100, data "D", region "R" and a null taskId.
        @Override
        public void onScanFinished(
                boolean isSuccess,
                String data,
                String region,
                String extras,
                ScanError error
        ) {

            MainThreadEventSink eventSink;
            if (isSuccess) {
                eventSink = scanSink;
                if (eventSink == null) return;
                eventSink.success(
                        scanStatusJson(
                                ScanStatus.finished,
                                null,
                                100,
                                data,
                                region,
                                extras
                        )
                );
            } else {
                // On failure the error enum's name goes into the data slot, or null when the SDK
                // passes no error, so data means a result on success and an error name on failure.
                eventSink = scanSink;
                if (eventSink == null) return;
                eventSink.success(
                        scanStatusJson(
                                ScanStatus.failed,
                                null,
                                100,
                                error != null ? error.name() : null,
                                region,
                                extras
                        )
                );
            }
        }

        // Forwards intermediate states with the SDK's own progress value and no data; with no scan
        // listener the report is dropped.
        @Override
        public void onScanStateReport(
                ScanStatus status,
                String region,
                String extras,
                int progress) {
            MainThreadEventSink eventSink = scanSink;
            if (eventSink != null) {
                eventSink.success(scanStatusJson(status, null, progress, null, region, extras));
            }
        }
    };
    /**
     * Passed to UnreUtils.download by the download method case; progress goes out as {"progress":
     * n} events and failure as an error event on the same stream.
     */
    private final OnDownLoadListener downloadListener = new OnDownLoadListener(){

        @Override
        public void onDownLoad(int progress) {
            MainThreadEventSink eventSink = downloadSink;
            if (eventSink == null) return;
            eventSink.success(
                    progressJson(progress)
            );
        }

        // Success sends a final progress of 100 rather than a separate finish event; failure sends
        // an error whose code is failDataSize as text, so 3 failed items give code "3", plus a
        // fixed message and details string.
        @Override
        public void onDownLoadFinish(boolean isSuccess, int failDataSize) {
            MainThreadEventSink eventSink;
            if (isSuccess) {
                eventSink = downloadSink;
                if (eventSink == null) return;
                eventSink.success(
                        progressJson(100)
                );
            } else {
                eventSink = downloadSink;
                if (eventSink == null) return;
                eventSink.error(
                        String.valueOf(failDataSize),
                        "设备下载失败",
                        "设备下载失败"
                );
            }
        }
    };
    /**
     * Given to UnreUtils.upload; every event is an uploadStatusJson string, and isRetry shows
     * which callback produced it: false for per-item reports, true for the final success.
     */
    private final OnUpLoaderListener uploadListener = new OnUpLoaderListener(){

        // Per-item report with failCount fixed at 0 and the SDK's string s sent under the region
        // key. Example: success with 2 of 5 done and s "A" gives isRetry false, isSuccess true,
        // completeSize 2, all 5, region "A".
        @Override
        public void onUpLoad(boolean isSuccess, int completeSize, int all, String s) {
            MainThreadEventSink eventSink = uploadSink;
            if (eventSink == null) return;
            eventSink.success(
                    uploadStatusJson(
                            false,
                            0,
                            isSuccess,
                            completeSize,
                            all,
                            s

                    )
            );
        }

        // On success failDataSize passes through as failCount, the counts are zeroed and region is
        // null; on failure an error event carries failDataSize as its code instead.
        @Override
        public void onUpLoadFinish(boolean isSuccess, int failDataSize) {
            MainThreadEventSink eventSink;
            if (isSuccess) {
                eventSink = uploadSink;
                if (eventSink == null) return;
                eventSink.success(
                        uploadStatusJson(
                                true,
                                failDataSize,
                                isSuccess,
                                0,
                                0,
                                null
                        )
                );
            } else {
                eventSink = uploadSink;
                if (eventSink == null) return;
                eventSink.error(
                        String.valueOf(failDataSize),
                        "设备上传失败",
                        "设备上传失败"
                );
            }
        }
    };
    /**
     * The lambda forwards this instance to the static onHardwareStatus; it is registered in
     * initUnreSdk and when mute mode is left, and unregistered on detach.
     */
    private final DeviceHardwareStatusListener hardwareListener =
            (lowBattery, lowSpace) -> onHardwareStatus(this, lowBattery, lowSpace);

    /**
     * Builds a one-key JSON object, so progress 42 becomes {"progress":42}; used for download
     * progress and for the 100 sent on success.
     */
    private String progressJson(int progress) {
        Map<String, Object> map = new HashMap<>();
        map.put("progress", progress);
        return JSON.toJSONString(map);
    }

    /**
     * Both hardware flags go into one object, so each event carries the full hardware state rather
     * than only the flag that changed.
     */
    private String lowBatteryJson(boolean isLowBattery,boolean isLowSpace) {
        Map<String, Object> map = new HashMap<>();
        map.put("isLowBattery", isLowBattery);
        map.put("isLowSpace", isLowSpace);
        return JSON.toJSONString(map);
    }

    /**
     * Shared shape for both upload callbacks; every key is written on each call so Dart can read
     * one structure, and region holds whatever string the caller passes.
     */
    private String uploadStatusJson(
            boolean isRetry,
            int failCount,
            boolean isSuccess,
            int completeSize,
            int all,
            String region
    ) {
        Map<String, Object> map = new HashMap<>();
        map.put("isRetry", isRetry);
        map.put("failCount", failCount);
        map.put("isSuccess", isSuccess);
        map.put("completeSize", completeSize);
        map.put("all", all);
        map.put("region", region);
        return JSON.toJSONString(map);
    }
    /**
     * status is sent as the enum constant's name, or null when absent; every caller in this class
     * passes a null taskId.
     */
    private String scanStatusJson(
            ScanStatus status,
            String taskId,
            int progress,
            String data,
            String region,
            String extras) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status != null ? status.name() : null);
        map.put("taskId", taskId);
        map.put("progress", progress);
        map.put("data", data);
        map.put("region", region);
        map.put("extras", extras);
        return JSON.toJSONString(map);
    }

    /**
     * Creates every channel on the binding's messenger and sets this object as handler for each,
     * then starts the polling schedule and the job executor.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        Context applicationContext = flutterPluginBinding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "flutterPluginBinding.applicationContext");
        this.applicationContext = applicationContext;
        // Worker jobs post all their replies through this main-looper handler, so it must exist
        // before any job is queued.
        handler = new Handler(Looper.getMainLooper());
        // Each event channel name below extends this method channel name; onListen and onCancel
        // compare against these exact strings, so renaming one here needs the same change there
        // and on the Dart side.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360");
        methodChannel.setMethodCallHandler(this);
        scanEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360/scan");
        scanEventChannel.setStreamHandler(this);
        connectStatusChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360/connectStatus");
        connectStatusChannel.setStreamHandler(this);
        downloadChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360/download");
        downloadChannel.setStreamHandler(this);
        hardwareChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360/hardware");
        hardwareChannel.setStreamHandler(this);
        uploadChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.ricent.plugin.ucl360/ucl360/upload");
        uploadChannel.setStreamHandler(this);
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // Once the SDK is ready, report the device connection state every 5 seconds.
        scheduledExecutor.scheduleWithFixedDelay(() -> {
            // The first run comes 10 seconds after attach, later runs 5 seconds after the previous
            // one ends; while ready is false a tick does nothing, so no reports go out before init
            // or during mute mode.
            if (ready) {
                Context context = this.applicationContext;
                if (context == null) {
                    // throwUninitializedPropertyAccessException always throws, so the throw null
                    // after it is never reached; the same pair recurs for each lateinit-style
                    // field below.
                    Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                    throw null;
                }
                // The state is pushed on every tick, not only when it changes, so a listener sees
                // repeated equal values.
                boolean isConnected = UnreUtils.isConnected(context);
                MainThreadEventSink mainThreadEventSink = connectStatusSink;
                if (mainThreadEventSink != null) {
                    mainThreadEventSink.success(isConnected);
                }
            }
        }, 10, 5, TimeUnit.SECONDS);
        // Holds all queued SDK work so it stays off the platform thread; each job replies later
        // through handler.
        executorService = Executors.newSingleThreadExecutor();
    }
    /**
     * Runs on the platform thread. Some SDK calls reply inline; others are queued on
     * executorService and reply through a static helper that posts to handler. A null method name
     * or any name not matched below falls through to notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                // Replies before the SDK is actually set up; see initPlugin.
                case "init":
                    initPlugin(call, result);
                    return;
                // The only inline case that turns an UnreException into a Flutter error, carrying
                // the SDK's code and message.
                case "getDeviceInfo": {
                    try {
                        Context context = applicationContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                            throw null;
                        }
                        result.success(UnreUtils.getDeviceInfo(context));
                    } catch (UnreException e) {
                        result.error(String.valueOf(e.getUnreErrorCode()), e.getUnreErrorMessage(), e);
                    }
                    return;
                }
                // Replies null as soon as UnreUtils.connect returns; Dart learns the real
                // connection state from isConnected or the connectStatus stream.
                case "connect": {
                    Context context = applicationContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                        throw null;
                    }
                    UnreUtils.connect(context);
                    result.success(null);
                    return;
                }
                case "inMuteMode": {
                    // ready is assigned only when the SDK accepts the change, because &&
                    // short-circuits. Accepted enable true sets ready false and pauses polling;
                    // accepted enable false sets ready true and re-registers the callbacks; a
                    // rejected change leaves ready as it was. A missing enable replies false
                    // without calling the SDK.
                    Boolean enable = call.argument("enable");
                    boolean muteResult;
                    if (enable != null) {
                        muteResult = UnreUtils.inMuteMode(enable);
                        // Leaving mute mode re-registers the scan and hardware callbacks.
                        if (muteResult && (ready = !enable)) {
                            registerScanCallback();
                            UnreUtils.registHardwareListener(hardwareListener);
                        }
                    } else {
                        muteResult = false;
                    }
                    result.success(muteResult);
                    return;
                }
                // Direct query that ignores ready, unlike the polling task, so it works before
                // init and during mute mode.
                case "isConnected": {
                    Context context = applicationContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                        throw null;
                    }
                    result.success(UnreUtils.isConnected(context));
                    return;
                }
                // Lets Dart register the same scanCallback instance again; the reply is the SDK's
                // boolean.
                case "registerScanCallback":
                    result.success(registerScanCallback());
                    return;
                // Missing region or extras replies null at once; otherwise the lookup runs on the
                // worker and getScanResultAsync replies with the SDK's string.
                case "getScanResult": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    if (region != null && extras != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> getScanResultAsync(region, extras, this, result));
                        return;
                    }
                    result.success(null);
                    return;
                }
                // getDeviceState may throw UnreException; getDeviceStateAsync catches it on the
                // worker and posts an error reply.
                case "getDeviceState": {
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> getDeviceStateAsync(this, result));
                    return;
                }
                // interrupt, cleanDevice and isDeviceWorking call the SDK inline on the platform
                // thread and reply with its return value.
                case "interrupt":
                    result.success(UnreUtils.interrupt());
                    return;
                case "cleanDevice":
                    result.success(UnreUtils.cleanDevice());
                    return;
                case "isDeviceWorking":
                    result.success(isDeviceWorking());
                    return;
                // The arguments are not checked here; addFeatureAsync requires all four to be
                // non-null, and checkNotNull throws on the worker before any reply when one is
                // missing.
                case "addFeature": {
                    String stageId = call.argument("stageId");
                    String taskId = call.argument("taskId");
                    String pointId = call.argument("pointId");
                    String feature = call.argument("feature");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> addFeatureAsync(stageId, taskId, pointId, feature, this, result));
                    return;
                }
                // A missing projectId replies null without calling the SDK; otherwise the SDK's
                // value is returned unchanged.
                case "getAvailableMeasurementRules": {
                    String projectId = call.argument("projectId");
                    result.success(projectId != null ? UnreUtils.getAvailableMeasurementRules(projectId) : null);
                    return;
                }
                // The rulers are serialized to a JSON string with fastjson before the reply,
                // unlike the other pass-through calls.
                case "getRulers": {
                    String ruleId = call.argument("ruleId");
                    result.success(ruleId != null ? JSON.toJSONString(UnreUtils.getRulers(ruleId)) : null);
                    return;
                }
                // This case and the next three queue jobs without checking region or extras; their
                // async helpers require non-null values through checkNotNull.
                case "getMatchData": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> getMatchDataAsync(region, extras, this, result));
                    return;
                }
                case "cancelMatch": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> cancelMatchAsync(region, extras, this, result));
                    return;
                }
                case "changePointId": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    String newPointId = call.argument("newPointId");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> changePointIdAsync(region, extras, newPointId, this, result));
                    return;
                }
                case "finishMatch": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> finishMatchAsync(region, extras, this, result));
                    return;
                }
                // Checks run in order: a missing region replies null, then a working device
                // replies error code "-1"; only an idle device gets its scan queued. The other
                // arguments may be null.
                case "startScan": {
                    String region = call.argument("region");
                    if (region == null) {
                        result.success(null);
                        return;
                    }
                    String ruleId = call.argument("ruleId");
                    String drawId = call.argument("drawId");
                    String extras = call.argument("extras");
                    String standards = call.argument("standards");
                    String coordinate = call.argument("coordinate");
                    // oldIds and avoidanceRule travel in Ref.ObjectRef holders and are cast back
                    // to String in startScanAsync; either may be null.
                    Ref.ObjectRef oldIds = new Ref.ObjectRef();
                    oldIds.element = call.argument("oldIds");
                    Ref.ObjectRef avoidanceRule = new Ref.ObjectRef();
                    avoidanceRule.element = call.argument("avoidanceRule");
                    boolean isDeviceWorking = isDeviceWorking();
                    if (!isDeviceWorking) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> startScanAsync(region, ruleId, drawId, extras, standards, coordinate, oldIds, avoidanceRule, this, result));
                        return;
                    }
                    result.error("-1", "设备正在工作，不能调用startScan()方法", "设备正在工作，不能调用startScan()方法");
                    return;
                }
                // region and extras must be non-null, checked in the async helper; customerPaths
                // may be null and goes straight to the SDK.
                case "collectTaskInfomations": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    String customerPaths = call.argument("customerPaths");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> collectTaskInfomationsAsync(region, extras, customerPaths, this, result));
                    return;
                }
                // Only region and extras are required; appVersion, drawId, describe and person
                // pass through even when null, and the helper takes the plugin as its first
                // argument.
                case "uploadTaskInfomations": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    String appVersion = call.argument("appVersion");
                    String drawId = call.argument("drawId");
                    String describe = call.argument("describe");
                    String person = call.argument("person");
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> uploadTaskInfomationsAsync(this, region, extras, appVersion, drawId, describe, person, result));
                    return;
                }
                // All three arguments are required; if any is missing the reply is null and
                // nothing is queued.
                case "multiStationCombine": {
                    String regions = call.argument("regions");
                    String extras = call.argument("extras");
                    String drawType = call.argument("drawType");
                    if (regions != null && extras != null && drawType != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> multiStationCombineAsync(regions, extras, drawType, this, result));
                        return;
                    }
                    result.success(null);
                    return;
                }
                // Inline call on the platform thread; drawId is passed on even when null.
                case "getBoundingBox": {
                    String drawId = call.argument("drawId");
                    Context context = applicationContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                        throw null;
                    }
                    result.success(UnreUtils.getBoundingBox(context, drawId));
                    return;
                }
                // The reply only says whether the SDK accepted the download; progress and failure
                // arrive later on the download stream through downloadListener. Any missing
                // argument replies false without calling the SDK.
                case "download": {
                    String projectId = call.argument("projectId");
                    String regionId = call.argument("regionId");
                    String drawIds = call.argument("drawIds");
                    boolean started = false;
                    if (projectId != null && regionId != null && drawIds != null) {
                        started = UnreUtils.download(
                                projectId,
                                regionId,
                                drawIds,
                                downloadListener
                                );
                    }
                    result.success(started);
                    return;
                }
                // Same split as download: the reply is the start result, while per-item and final
                // results go to uploadSink.
                case "upload":
                    result.success(UnreUtils.upload(uploadListener));
                    return;
                // stageId may be null; only a missing cleanType short-circuits to false.
                case "clean": {
                    String cleanType = call.argument("cleanType");
                    String stageId = call.argument("stageId");
                    result.success(cleanType != null ? UnreUtils.clean(cleanType, stageId) : false);
                    return;
                }
                // When Dart omits isSuccess it defaults to true, so a bare report counts as a
                // success; newPointId may stay null. Missing region or extras replies false
                // without queuing.
                case "reportFinish": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    Ref.ObjectRef isSuccess = new Ref.ObjectRef();
                    isSuccess.element = call.argument("isSuccess");
                    Ref.ObjectRef newPointId = new Ref.ObjectRef();
                    newPointId.element = call.argument("newPointId");

                    if (isSuccess.element == null) {
                        isSuccess.element = true;
                    }
                    if (region != null && extras != null) {
                        Log.d("FlutterUcl360Plugin", "report finish: " + region);
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> reportFinishAsync(region, extras, isSuccess, newPointId, this, result));
                        return;
                    }
                    result.success(false);
                    return;
                }
                // Takes no arguments; the version string is fetched on the worker and returned
                // through checkDeviceVersionAsync.
                case "checkDeviceVersion": {
                    ExecutorService executor = this.executorService;
                    if (executor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                        throw null;
                    }
                    executor.execute(() -> checkDeviceVersionAsync(this,result));
                    return;
                }
                // Runs inline on the platform thread, unlike the other update cases; any missing
                // argument replies false.
                case "updateScanResult": {

                    String region = call.argument("region");
                    String scanResult = call.argument("scanResult");
                    String extras = call.argument("extras");
                    if (region != null && scanResult != null && extras != null) {
                        result.success(UnreUtils.updateScanResult(region, scanResult, extras));
                        return;
                    }
                    result.success(false);

                    return;
                }
                // A missing argument replies null; otherwise the SDK's updated matrix string
                // becomes the reply.
                case "updateScanMatchMatrix": {
                    String region = call.argument("region");
                    String newMatrix = call.argument("newMatrix");
                    String extras = call.argument("extras");

                    if (region != null && newMatrix != null && extras != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> updateScanMatchMatrixAsync(region, newMatrix, extras, this, result));
                        return;
                    }
                    result.success(null);
                    return;
                }
                // oldIds is optional and travels in a holder; the other four arguments are
                // required, and a missing one replies null.
                case "updateScanMatchWallMapping": {
                    String region = call.argument("region");
                    String drawWallId = call.argument("drawWallId");
                    String scanWallId = call.argument("scanWallId");
                    String extras = call.argument("extras");
                    Ref.ObjectRef oldIds = new Ref.ObjectRef();
                    oldIds.element = call.argument("oldIds");

                    if (region != null && drawWallId != null && scanWallId != null && extras != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> updateWallMappingAsync(region, drawWallId, scanWallId, extras, oldIds, this, result));
                        return;
                    }
                    result.success(null);
                    return;
                }
                // Missing region or extras replies false, the same type as the SDK's boolean
                // result.
                case "deleteTask": {
                    String region = call.argument("region");
                    String extras = call.argument("extras");
                    if (region != null && extras != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> deleteTaskAsync(region, extras, this, result));
                        return;
                    }
                    result.success(false);
                    return;
                }
                // Missing path or id replies the string "[]" without calling the SDK.
                case "deleteWallData": {
                    String path = call.argument("path");
                    String id = call.argument("id");
                    if (path != null && id != null) {
                        ExecutorService executor = this.executorService;
                        if (executor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("executorService");
                            throw null;
                        }
                        executor.execute(() -> deleteWallDataAsync(path, id, this, result));
                        return;
                    }
                    result.success("[]");
                    return;
                }
            }
        }
        // Reached by a null method name or by any name not matched above.
        result.notImplemented();
    }
    /**
     * Mirrors onListen: the eventName in the arguments picks which sink to clear. Non-Map
     * arguments or a name that matches no channel leave every sink untouched.
     */
    public final void onCancel(Object arguments) {
        if (!(arguments instanceof Map)) {
            return;
        }
        Object eventName = ((Map) arguments).get("eventName");
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/scan")) {
            scanSink = null;
            return;
        }
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/connectStatus")) {
            connectStatusSink = null;
            return;
        }
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/download")) {
            downloadSink = null;
        } else if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/hardware")) {
            hardwareSink = null;
        } else if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/upload")) {
            uploadSink = null;
        }
    }
    /**
     * Queues initUnreSdk and replies null at once, so the Dart future completes before the SDK is
     * ready; readiness only shows indirectly, for example when connectStatus events start
     * arriving.
     */
    private void initPlugin(MethodCall call, MethodChannel.Result result) {
        ExecutorService executor = this.executorService;
        if (executor != null) {
            executor.execute(() -> initUnreSdk(call));
            result.success(null);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("executorService");
        throw null;
    }

    /**
     * Unregisters the hardware listener only when init succeeded, then detaches the handlers in a
     * fixed order: method, scan, connectStatus, download, hardware, upload. Each step runs only if
     * the field before it is non-null; the first null one throws and skips everything after it,
     * executor shutdown included.
     */
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (sdkInitialized) {
            UnreUtils.unRegistHardwareListener();
        }
        MethodChannel channel = this.methodChannel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
            EventChannel scanEvents = this.scanEventChannel;
            if (scanEvents != null) {
                scanEvents.setStreamHandler(null);
                EventChannel connectStatusEvents = this.connectStatusChannel;
                if (connectStatusEvents != null) {
                    connectStatusEvents.setStreamHandler(null);
                    EventChannel downloadEvents = this.downloadChannel;
                    if (downloadEvents != null) {
                        downloadEvents.setStreamHandler(null);
                        EventChannel hardwareEvents = this.hardwareChannel;
                        if (hardwareEvents != null) {
                            hardwareEvents.setStreamHandler(null);
                            EventChannel uploadEvents = this.uploadChannel;
                            if (uploadEvents != null) {
                                uploadEvents.setStreamHandler(null);
                                ScheduledExecutorService scheduled = this.scheduledExecutor;
                                if (scheduled == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("scheduledExecutorService");
                                    throw null;
                                } else if (!scheduled.isShutdown()) {
                                    ScheduledExecutorService scheduledToStop = this.scheduledExecutor;
                                    if (scheduledToStop != null) {
                                        scheduledToStop.shutdown();
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("scheduledExecutorService");
                                        throw null;
                                    }
                                }
                                ExecutorService executor = this.executorService;
                                if (executor == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("executorService");
                                    throw null;
                                } else if (!executor.isShutdown()) {
                                    ExecutorService executorToStop = this.executorService;
                                    if (executorToStop != null) {
                                        executorToStop.shutdown();
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("executorService");
                                        throw null;
                                    }
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("uploadEventChannel");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("hardwareEventChannel");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("downloadEventChannel");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("connectStatusEventChannel");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("scanEventChannel");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
            throw null;
        }
    }

    /**
     * Runs on the main looper through handler.post; replyDeviceStateError is its counterpart for
     * the catch path.
     */
    private static final void replyDeviceState(MethodChannel.Result result, String deviceState) {
        result.success(deviceState);
    }

    /**
     * Uses the same code and message mapping as the inline getDeviceInfo case, with the exception
     * itself as details.
     */
    private static final void replyDeviceStateError(MethodChannel.Result result, UnreException e) {
        result.error(String.valueOf(e.getUnreErrorCode()), e.getUnreErrorMessage(), e);
    }

    /**
     * Used both by the startScan guard and by the isDeviceWorking method case.
     */
    private final boolean isDeviceWorking() {
        return UnreUtils.isDeviceWorking();
    }

    /**
     * Always registers the same scanCallback instance; called from init, from leaving mute mode
     * and from the registerScanCallback method.
     */
    private final boolean registerScanCallback() {
        return UnreUtils.registerScanCallback(scanCallback);
    }

    /**
     * Each listen replaces the earlier sink for that name, so only the latest listener per channel
     * gets events. The arguments must be a Map whose eventName equals one of the channel names set
     * in onAttachedToEngine; anything else is ignored and no sink is stored.
     */
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        if (!(arguments instanceof Map)) {
            return;
        }
        Object eventName = ((Map) arguments).get("eventName");
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/scan")) {
            scanSink = new MainThreadEventSink(events);
            return;
        }
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/connectStatus")) {
            connectStatusSink = new MainThreadEventSink(events);
            return;
        }
        if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/download")) {
            downloadSink = new MainThreadEventSink(events);
        } else if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/hardware")) {
            hardwareSink = new MainThreadEventSink(events);
        } else if (Intrinsics.areEqual(eventName, "com.ricent.plugin.ucl360/ucl360/upload")) {
            uploadSink = new MainThreadEventSink(events);
        }
    }

    /**
     * Runs on the executor thread. The first successful call enables logging (debug defaults to
     * false), initializes the SDK and registers both callbacks; later calls skip all of that.
     * ready is copied from sdkInitialized last in every case, so a repeat init after mute restarts
     * polling and a failed init leaves it off.
     */
    private final void initUnreSdk(MethodCall call) {
        if (!sdkInitialized) {
            Boolean debug = call.argument("debug");
            UnreUtils.enableLog(debug != null ? debug : Boolean.FALSE);
            String appId = call.argument("appId");
            String appSecret = call.argument("appSecret");
            String cloudUrl = call.argument("cloudUrl");
            String deviceIp = call.argument("deviceIP");
            String devicePort = call.argument("devicePort");
            Context context = applicationContext;
            if (context != null) {
                // appId, appSecret and cloudUrl are required: a missing one throws here on the
                // worker, after Dart already has its null reply; deviceIP and devicePort may be
                // null.
                Intrinsics.checkNotNull(appId);
                Intrinsics.checkNotNull(appSecret);
                Intrinsics.checkNotNull(cloudUrl);
                sdkInitialized = UnreUtils.init(context, appId, appSecret, cloudUrl, deviceIp, devicePort);
                // Callbacks are registered only when init reports success; if it returns false,
                // sdkInitialized stays false and a later init call tries the whole setup again.
                if (sdkInitialized) {
                    registerScanCallback();
                    UnreUtils.registHardwareListener(hardwareListener);
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                throw null;
            }
        }
        ready = sdkInitialized;
    }
    /**
     * Posted to the main looper by updateScanMatchMatrixAsync; replies with the matrix string the
     * SDK returned.
     */
    private static final void replyUpdateMatrix(MethodChannel.Result result, String newMatrix) {
        result.success(newMatrix);
    }

    /**
     * Worker half of updateScanMatchMatrix: the SDK call blocks this executor thread, and only the
     * reply is posted to the main looper. The other async helpers below follow the same pattern.
     */
    private static final void updateScanMatchMatrixAsync(String region, String newMatrix, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        String updatedMatrix = UnreUtils.updateScanMatchMatrix(region, newMatrix, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyUpdateMatrix(result, updatedMatrix));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }
    /**
     * oldIds is taken out of its holder and may be null; the reply is whatever string the SDK
     * returns for the new mapping.
     */
    private static final void updateWallMappingAsync(String region, String drawWallId, String scanWallId, String extras, Ref.ObjectRef oldIds, Ucl360Plugin plugin, MethodChannel.Result result) {
        String mapping = UnreUtils.updateScanMatchWallMapping(region, drawWallId, scanWallId, extras, (String) oldIds.element);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyWallMapping(result, mapping));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyWallMapping(MethodChannel.Result result, String newOldWallIds) {
        result.success(newOldWallIds);
    }

    /**
     * Both arguments were checked non-null by the dispatcher; the SDK's message string is posted
     * back as the reply.
     */
    private static final void deleteWallDataAsync(String path, String id, Ucl360Plugin plugin, MethodChannel.Result result) {
        String message = UnreUtils.deleteWallData(path, id);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyDeleteWallData(result, message));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyDeleteWallData(MethodChannel.Result result, String message) {
        result.success(message);
    }

    /**
     * region and extras were checked non-null by the dispatcher before queuing; the SDK's boolean
     * is posted back unchanged.
     */
    private static final void deleteTaskAsync(String region, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        boolean deleteTaskResult = UnreUtils.deleteTask(region, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyDeleteTask(result, deleteTaskResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyDeleteTask(MethodChannel.Result result, boolean isSuccess) {
        result.success(isSuccess);
    }

    /**
     * isSuccess is never null here because the dispatcher defaulted it to true; newPointId may
     * still be null when it reaches the SDK.
     */
    private static final void reportFinishAsync(String region, String extras, Ref.ObjectRef isSuccess, Ref.ObjectRef newPointId, Ucl360Plugin plugin, MethodChannel.Result result) {
        boolean reportFinishResult = UnreUtils.reportFinish(region, extras, (Boolean) isSuccess.element, (String) newPointId.element);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyReportFinish(result, reportFinishResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyReportFinish(MethodChannel.Result result, boolean reportFinishResult) {
        result.success(reportFinishResult);
    }

    /**
     * Reply step for multiStationCombineAsync, posted to the main looper with the combined string.
     */
    private static final void replyMultiStation(MethodChannel.Result result, String areaResult) {
        result.success(areaResult);
    }

    /**
     * checkNotNull throws on the worker before any reply when region or extras is null.
     */
    private static final void collectTaskInfomationsAsync(String region, String extras, String customerPaths, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(region);
        Intrinsics.checkNotNull(extras);
        boolean collectTaskResult = UnreUtils.collectTaskInfomations(region, extras, customerPaths);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyCollectTask(result, collectTaskResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyCollectTask(MethodChannel.Result result, boolean collectTaskResult) {
        result.success(collectTaskResult);
    }

    /**
     * Needs the Context as well as the arguments; the Context check comes first, then region and
     * extras must be non-null before the SDK upload runs.
     */
    private static final void uploadTaskInfomationsAsync(Ucl360Plugin plugin,String region, String extras, String appVersion, String drawId, String describe, String person,MethodChannel.Result result) {
        Context context = plugin.applicationContext;
        if (context != null) {
            Intrinsics.checkNotNull(region);
            Intrinsics.checkNotNull(extras);
            boolean uploadTaskResult = UnreUtils.uploadTaskInfomations(context, region, extras, appVersion, drawId, describe, person);
            Handler handler = plugin.handler;
            if (handler != null) {
                handler.post(() -> replyUploadTask(result, uploadTaskResult));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("handler");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
            throw null;
        }
    }

    private static final void replyUploadTask(MethodChannel.Result result, boolean collectTaskResult) {
        result.success(collectTaskResult);
    }

    /**
     * region and extras were checked non-null by the dispatcher; the SDK's scan result string,
     * possibly null, is posted back as the reply.
     */
    private static final void getScanResultAsync(String region, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        String scanResult = UnreUtils.getScanResult(region, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyScanResult(result, scanResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    /**
     * Fetches the device version on the worker; the string is posted back unchanged.
     */
    private static final void checkDeviceVersionAsync(Ucl360Plugin plugin, MethodChannel.Result result) {
        String version = UnreUtils.checkDeviceVersion();
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyDeviceVersion(result, version));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyDeviceVersion(MethodChannel.Result result, String newVersion) {
        result.success(newVersion);
    }

    /**
     * Runs only after the dispatcher saw an idle device; the holders are unwrapped to String here
     * and the SDK's string result becomes the reply.
     */
    private static final void startScanAsync(String region, String ruleId, String drawId, String extras, String standards, String coordinate, Ref.ObjectRef oldIds, Ref.ObjectRef avoidanceRule, Ucl360Plugin plugin, MethodChannel.Result result) {
        String scanResult = UnreUtils.startScan(region, ruleId, drawId, extras, standards, coordinate, (String) oldIds.element, (String) avoidanceRule.element);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyStartScan(result, scanResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyStartScan(MethodChannel.Result result, String areaResult) {
        result.success(areaResult);
    }

    /**
     * checkNotNull throws on the worker before any reply when region or extras is null.
     */
    private static final void getMatchDataAsync(String region, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(region);
        Intrinsics.checkNotNull(extras);
        String matchData = UnreUtils.getMatchData(region, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyMatchData(result, matchData));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyMatchData(MethodChannel.Result result, String matchData) {
        result.success(matchData);
    }

    /**
     * Same argument rule as getMatchDataAsync; replies with the SDK's boolean.
     */
    private static final void cancelMatchAsync(String region, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(region);
        Intrinsics.checkNotNull(extras);
        boolean cancelMatchResult = UnreUtils.cancelMatch(region, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyCancelMatch(result, cancelMatchResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyCancelMatch(MethodChannel.Result result, boolean cancelMatchResult) {
        result.success(cancelMatchResult);
    }

    /**
     * Same argument rule as getMatchDataAsync; replies with the SDK's boolean.
     */
    private static final void finishMatchAsync(String region, String extras, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(region);
        Intrinsics.checkNotNull(extras);
        boolean finishMatchResult = UnreUtils.finishMatch(region, extras);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyFinishMatch(result, finishMatchResult));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyFinishMatch(MethodChannel.Result result, boolean finishMatchResult) {
        result.success(finishMatchResult);
    }

    /**
     * All three arguments were checked by the dispatcher; the combined string from the SDK is the
     * reply.
     */
    private static final void multiStationCombineAsync(String regions, String extras, String drawType, Ucl360Plugin plugin, MethodChannel.Result result) {
        String combined = UnreUtils.multiStationCombine(regions, extras, drawType);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyMultiStation(result, combined));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    /**
     * All three arguments must be non-null; the reply is the string the SDK returns from the
     * change.
     */
    private static final void changePointIdAsync(String region, String extras, String newPointId, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(region);
        Intrinsics.checkNotNull(extras);
        Intrinsics.checkNotNull(newPointId);
        String changed = UnreUtils.changePointId(region, extras, newPointId);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyChangePointId(result, changed));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyChangePointId(MethodChannel.Result result, String newPointId) {
        result.success(newPointId);
    }

    /**
     * All four arguments must be non-null; addFeature returns nothing, so the reply only signals
     * that the call came back.
     */
    private static final void addFeatureAsync(String stageId, String taskId, String pointId, String feature, Ucl360Plugin plugin, MethodChannel.Result result) {
        Intrinsics.checkNotNull(stageId);
        Intrinsics.checkNotNull(taskId);
        Intrinsics.checkNotNull(pointId);
        Intrinsics.checkNotNull(feature);
        UnreUtils.addFeature(stageId, taskId, pointId, feature);
        Handler handler = plugin.handler;
        if (handler != null) {
            handler.post(() -> replyAddFeature(result));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
    }

    private static final void replyAddFeature(MethodChannel.Result result) {
        result.success("");
    }

    /**
     * The only async helper with a catch: an UnreException from getDeviceState becomes an error
     * reply, also posted to the main looper; other exceptions are not caught here.
     */
    private static final void getDeviceStateAsync(Ucl360Plugin plugin, MethodChannel.Result result) {
        try {
            Context context = plugin.applicationContext;
            if (context != null) {
                String deviceState = UnreUtils.getDeviceState(context);
                Handler handler = plugin.handler;
                if (handler != null) {
                    handler.post(() -> replyDeviceState(result, deviceState));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("handler");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("applicationContext");
                throw null;
            }
        } catch (UnreException e) {
            Handler errorHandler = plugin.handler;
            if (errorHandler != null) {
                errorHandler.post(() -> replyDeviceStateError(result, e));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("handler");
                throw null;
            }
        }
    }

    /**
     * Posted by getScanResultAsync; replies with the SDK's string as is.
     */
    private static final void replyScanResult(MethodChannel.Result result, String scanResult) {
        result.success(scanResult);
    }

    /**
     * Static so the listener lambda can forward this instance; the event is dropped when no
     * hardware listener is attached.
     */
    private static final void onHardwareStatus(Ucl360Plugin plugin, boolean lowBattery, boolean lowSpace) {
        MainThreadEventSink mainThreadEventSink = plugin.hardwareSink;
        if (mainThreadEventSink != null) {
            mainThreadEventSink.success(plugin.lowBatteryJson(lowBattery, lowSpace));
        }
    }

}
