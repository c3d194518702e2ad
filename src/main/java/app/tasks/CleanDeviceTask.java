package app.tasks;

import app.cloud.request.ScanApiClient;

import java.util.concurrent.Callable;

/**
 * 执行清理设备任务的类实现了Callable接口，允许该类的实例在异步任务中执行
 */
public final class CleanDeviceTask implements Callable {

    /**
     * 重写call方法，执行清理设备的操作
     *
     * @return 清理设备操作的结果
     */
    @Override
    public Object call() {
        // 创建ScanApiClient实例并调用cleanDevice方法执行清理操作
        return new ScanApiClient().cleanDevice();
    }

}
