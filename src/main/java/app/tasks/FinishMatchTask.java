/*
 * A Callable that makes one ScanApiClient finishMatch call for the region's unreId. A new client
 * is built on each run, and the result comes back as a raw Object for the caller to cast.
 */
package app.tasks;

import app.cloud.request.ScanApiClient;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import java.util.concurrent.Callable;

/**
 * 以测量区域ID结束匹配的任务
 * 实现Callable接口，以便在线程池中执行
 */
public final class FinishMatchTask implements Callable {
    public final UnreMeasurementRegion region;

    /**
     * 构造函数
     *
     * @param region 要处理的测量区域对象
     */
    public FinishMatchTask(UnreMeasurementRegion region) {
        this.region = region;
    }

    /**
     * 执行结束测量区域匹配的操作
     *
     * @return 结束匹配操作的执行结果
     */
    @Override
    public Object call() {
        // Reads region.unreId when run, not when built, so region must be non-null then.
        return new ScanApiClient().finishMatch(region.unreId);
    }

}
