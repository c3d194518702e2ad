/*
 * Wraps a device-state query in a Callable, so an executor can run it off the calling thread.
 */
package app.tasks;

import app.cloud.request.ScanApiClient;

import java.util.concurrent.Callable;

/**
 * 该类用于异步获取设备状态
 */
public final class DeviceStateTask implements Callable {

    @Override
    public Object call() {
        // 获取设备状态
        return new ScanApiClient().getDeviceState();
    }

}
