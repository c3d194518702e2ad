package com.lorratro.lib.api.callback;

public interface DeviceHardwareStatusListener {
    /**
     * Each call carries both error flags at once, so check them independently.
     */
    void onStateCallBack(boolean lidarError, boolean imuMotorError);
}
