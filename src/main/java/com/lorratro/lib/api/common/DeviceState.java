/*
 * Device activity state with only two values, Idle and Working.
 */
package com.lorratro.lib.api.common;

public enum DeviceState {
    Idle,
    Working
}
