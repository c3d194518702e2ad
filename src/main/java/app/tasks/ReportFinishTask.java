/*
 * A Callable that makes one ScanApiClient reportFinish call for the region's unreId, with a new
 * client on each run.
 */
package app.tasks;

import app.cloud.request.ScanApiClient;
import com.lorratro.lib.api.common.UnreMeasurementRegion;

import java.util.concurrent.Callable;

/**
 * 以测量区域ID上报扫描结束的任务
 * 实现Callable接口，以便在线程池中执行
 */
public final class ReportFinishTask implements Callable {
    public final UnreMeasurementRegion region;

    public ReportFinishTask(UnreMeasurementRegion region) {
        this.region = region;
    }

    @Override
    public Object call() {
        // The region must be non-null when this runs, because unreId is read here and not in the
        // constructor.
        return new ScanApiClient().reportFinish(region.unreId);
    }

}
