/*
 * Identity strings for one device: serial, versions and component ids.
 */
package com.lorratro.lib.api.common;

public class UnreDeviceInfo {
    public String SN;
    public String Version;
    public String MCUVersion;
    public String ImuId;
    public String MotorId;
    public String LidarId;
}
