/*
 * Data holder for one software release record: version ids and numbers, size, notes, download URL
 * and release type. It also holds a force-upgrade flag kept as an int, plus the targeted devices,
 * customers and versions.
 */
package com.lorratro.lib.api.common;

public class OTAInfo {

    public int state;
    public int sw_version_id;
    public String sw_version_no;
    public String distribution_channel;
    public String size;
    public String release_notes;
    public String where_used;
    public int check_value;
    public String release_time;
    public String download_url;
    public int release_type;
    public int force_upgrade;
    public String specified_devices;
    public String specified_customers;
    public String specified_sw_versions;
    public String specified_mcu_versions;
    public String mcu_version_no;

}
