/*
 * Drawing reference made of an id and a local file path.
 */
package com.lorratro.lib.api.common;

public class UnreDrawInfo {
    public String drawId;   //图纸id
    public String drawFilePath;  //文件路径,首次同步图纸无文件本地路径，先留空
}
