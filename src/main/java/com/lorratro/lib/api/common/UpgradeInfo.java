/*
 * Latest and device versions, release time and notes, plus force-upgrade and match flags.
 */
package com.lorratro.lib.api.common;

public class UpgradeInfo {
    public String latestVersion;
    public String deviceVersion;
    public String releaseTime;
    public String releaseNotes;
    public boolean isForceUpgrade;
    public boolean isMatch;


}
