package com.lorratro.lib.api.callback;

public interface DeviceHardwareStatusListener {
    /**
     * Each call carries both warning flags at once, so check them independently.
     */
    void onStateCallBack(boolean lowBattery, boolean lowMemory);
}
