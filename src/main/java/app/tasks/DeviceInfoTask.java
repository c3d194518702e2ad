package app.tasks;

import app.cloud.request.ScanApiClient;

import java.util.concurrent.Callable;

/**
 * 执行获取设备信息的任务类实现了Callable接口，允许该类的实例在异步任务中执行
 */
public final class DeviceInfoTask implements Callable {

    /**
     * 执行获取设备信息的方法
     *
     * @return 返回设备信息对象
     */
    @Override
    public Object call() {
        // 创建ScanApiClient实例并调用getDeviceInfo方法获取设备信息
        return new ScanApiClient().getDeviceInfo();
    }

}
