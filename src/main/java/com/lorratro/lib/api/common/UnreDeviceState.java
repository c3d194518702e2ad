/*
 * Pairs the overall DeviceState with its list of per-task details.
 */
package com.lorratro.lib.api.common;

import java.util.List;

public class UnreDeviceState {
    public DeviceState state;
    public List<UnreDeviceStateDetails> tasks;
}
