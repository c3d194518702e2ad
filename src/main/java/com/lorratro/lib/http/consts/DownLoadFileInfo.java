package com.lorratro.lib.http.consts;

//用于封装文件下载成功失败回调信息
public class DownLoadFileInfo {
    public boolean issuccess;//是否文件下载成功
    /**
     * Declared as Object, so callers must cast it; stays null unless assigned.
     */
    public Object info;//文件信息
}
