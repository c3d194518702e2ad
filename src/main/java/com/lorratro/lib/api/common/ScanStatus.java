package com.lorratro.lib.api.common;

/**
 * 扫描状态描述信息
 */
public enum ScanStatus {
    /**
     * Constants are lowercase, so name() yields "pending", "finished" and so on, the same words
     * UnreDevice documents.
     */
    pending,     // 扫描之前的准备状态
    scanning,    // 扫描过程中
    analyzing,   // 扫描结束后，分析数据的过程中
    sync,        // 正在同步
    finished,    // 扫描成功或分析成功
    failed,      // 扫描失败
    auto_match,      //平台匹配点中
    manual_match     //手动匹配图纸中
}
