/*
 * A plain holder; all four values, create_time included, are kept as strings.
 */
package com.lorratro.lib.cloud.download;

/**
 * One drawing of a stage; doc_path is the OSS key of its zip.
 */
public class DrawerInfo {
    public String draw_id;
    public String doc_file_name;
    public String doc_path;
    public String create_time;
}
