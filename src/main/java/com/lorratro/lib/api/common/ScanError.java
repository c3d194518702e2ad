package com.lorratro.lib.api.common;

/**
 * 扫描错误类型
 */
public enum ScanError {
    /**
     * UnreDeviceStateDetails defaults its error to NO_ERROR, so this constant stands for success
     * and must stay.
     */
    NO_ERROR,                //扫描无错误
    UNKNOW_ERROR,//未知错误
    DEVICE_LOW_POWER,        //低电量预警
    DEVICE_LOW_SPACE,        //低存储空间预警
    DEVICE_BUSY,             //设备繁忙
    APP_NOT_OPEN,            //上层App未开启扫描，但设备收到debug扫描请求
    NETWORK_ERROR,          //网络异常，扫描失败
    REQUEST_FAIL,           //请求扫描失败
    OTHER_ERROR,            //其他错误
    DIRTY_ERROR,
    MATCH_FAIL,                  //匹配点操作失败
    ANALYZING_FAIL,      //分析失败
    SCAN_FAIL,         //扫描版本失败
    INTERRUPT,    //扫描中断
    WRITE_ERROR,               //设备告警后未主动停止读指令
    FORMAT_ERROR,               //数据格式有问题
    SYNC_ERROR,                 //数据同步失败
    NOT_INIT,                     //没有进行初始化操作
    NO_DRAWMAP,                 //没有图纸
    TASK_NOT_FINISH,        //任务未完成
    TOO_MUCH_TASKS,         //任务太多
    NO_DRAWTYPE,              //没有图纸类型
    ONLY_SUPPORT_CONCRETE,  //只支持混泥土
    IMU_DATA_EXP,                //IMU数据异常
    VERSION_ERROR,               //app层和mcu版本不兼容
    NO_RULER,                    //点位未贴尺
    TOO_FAR,                    //蓝牙连接过远
    LOCATION_PEMISSION_ERROR,    //蓝牙加GPS定位权限异常
    LOCATION_GET_ERROR,          //蓝牙数据分析获取GPS点位数量异常    不足3个
    GPS_CLOSE_ERROR,             //蓝牙加GPS 定位服务是否未开启
    /**
     * Add new constants after this one so the existing ordinal() values stay unchanged.
     */
    MANUAL_MATCH_ERROR          //手动标记退出
}
