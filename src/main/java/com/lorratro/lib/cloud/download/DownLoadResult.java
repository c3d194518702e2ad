/*
 * A plain holder filled from a profile answer. Any field the answer does not set keeps Java's
 * default, which is null for every field here.
 */
package com.lorratro.lib.cloud.download;

import com.lorratro.lib.api.common.OTAInfo;
import com.lorratro.lib.config.BusinessConfig;

import java.util.List;

/**
 * A stage's profile as downloadProjectProfiles answers it.
 */
public class DownLoadResult {
    public String companyId;
    public OTAInfo ota;
    public List<MeasureStage> measurementRules;
    public List<DrawerInfo> draws;
    public List<RescanInfo> rescans;
    public BusinessConfig businessConfig;
}
