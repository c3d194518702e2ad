/*
 * A plain holder pairing a rescan task id with its osspath string.
 */
package com.lorratro.lib.cloud.download;

/**
 * A task to rescan, with the OSS path of its earlier data.
 */
public class RescanInfo {
    public String rescan_task_id;
    public String osspath;
}
