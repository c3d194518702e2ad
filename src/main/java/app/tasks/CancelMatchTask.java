/*
 * A Callable that makes one ScanApiClient cancelMatch call for the region's unreId. A new client
 * is built on each run, and the result comes back as a raw Object, so callers must cast it
 * themselves.
 */
package app.tasks;

import app.cloud.request.ScanApiClient;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import java.util.concurrent.Callable;

/**
 * 以测量区域ID取消匹配的任务
 * 实现了Callable接口，允许该类的实例在异步任务中执行
 */
public final class CancelMatchTask implements Callable {
    public final UnreMeasurementRegion region;

    /**
     * 构造函数，初始化测量区域
     *
     * @param region 测量区域对象，包含ID信息
     */
    public CancelMatchTask(UnreMeasurementRegion region) {
        this.region = region;
    }

    /**
     * 执行取消测量区域匹配的操作
     *
     * @return 取消匹配操作的执行结果
     */
    @Override
    public Object call() {
        // Reads region.unreId when run, not when built, so region must be non-null then.
        return new ScanApiClient().cancelMatch(region.unreId);
    }

}
