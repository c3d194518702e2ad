/*
 * A plain holder for two request strings; it has no checks or defaults.
 */
package com.lorratro.lib.cloud.download;

/**
 * The params of downloadProjectProfiles: the stage and its drawing ids.
 */
public class DownLoadParam {
    public String stageId;
    public String draws;
}
