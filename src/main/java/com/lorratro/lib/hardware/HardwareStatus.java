/*
 * Two flags, each false unless it is set to true.
 */
package com.lorratro.lib.hardware;

/**
 * The device's power and space, as /nuc/querryDevicePowerAndSPace answers them.
 */
public class HardwareStatus {
    public boolean lowBattery;
    public boolean lowMemory;
}
