/*
 * A plain holder. shockWarningThreshold is kept as a string, while devicePositionWarningThreshold
 * is a double; booleans default to false when unset.
 */
package com.lorratro.lib.config;

/**
 * 业务相关配置项, downloaded with a stage's profile.
 */
public class BusinessConfig {
    public String BIMUrl;
    public String reportIssueUrl;
    public String shockWarningThreshold;
    public boolean uploadRescanFiles;
    public boolean uploadPts;
    public boolean requestLocation;
    public double devicePositionWarningThreshold;
}
