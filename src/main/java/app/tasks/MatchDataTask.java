/*
 * A Callable that makes one ScanApiClient getMatchData call for the region's unreId. A new client
 * is built each run, and nothing is cached between runs.
 */
package app.tasks;

import app.cloud.request.ScanApiClient;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import java.util.concurrent.Callable;

/**
 * 该类用于异步获取特定测量区域的匹配数据
 */
public final class MatchDataTask implements Callable {
    // 测量区域
    public final UnreMeasurementRegion region;

    /**
     * 构造函数
     *
     * @param region 测量区域对象，包含区域ID等信息
     */
    public MatchDataTask(UnreMeasurementRegion region) {
        this.region = region;
    }

    /**
     * 执行异步任务以获取匹配数据
     *
     * @return 匹配数据对象
     */
    @Override
    public Object call() {
        // Reads region.unreId when run, not when built, so region must be non-null then.
        return new ScanApiClient().getMatchData(region.unreId);
    }

}
