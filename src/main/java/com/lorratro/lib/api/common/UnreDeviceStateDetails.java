/*
 * Status of one task: id, region, scan status and progress. Its error starts as NO_ERROR.
 */
package com.lorratro.lib.api.common;

public class UnreDeviceStateDetails {
    public String currentTaskId;
    public String region;
    public ScanStatus state;
    public ScanError error = ScanError.NO_ERROR;
    public String extras;
    public int progress;
}
