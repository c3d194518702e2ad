package com.lorratro.lib.api.scan;

import com.lorratro.lib.api.callback.OnScanListener;
import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;

import java.util.List;

public interface UnreDevice {

    void registerScanCallback(OnScanListener callback);

    ScanError startScan(String taskInfo, String ruleId, String drawId, String extras, String standards);

    /**
     * This overload also takes the coordinate, the old ids and an avoidance rule.
     */
    ScanError startScan(String taskInfo, String ruleId, String drawId, String extras, String standards,
                        List<Integer> coordinate, String oldIds, String avoidanceRule);

    /**
     * status 只有"pending"表示暂时没开始扫描，其余都已经开始扫描，包括扫描失败（未停止扫描）
     * <p>
     * 对于最终状态：“finished”包括扫描结果分析失败；“failed”表示扫描失败，已停止扫描，此处可取task错误码
     * <p>
     * 若已扫描完成，则上传，同时可以新的任务
     * <p>
     * 正在等待上传的任务无法取消
     * <p>
     * 暂时还没开始扫描的任务可取消（状态返回“pending”）
     * <p>
     * 正在执行中的任务无法取消，设备也不会返回
     * <p>
     * <p>
     * 任务停止原因：
     * 本体低电量预警结束扫描,打开手动抽检开关，长扫的点位或者某一阶段扫描一直噪点多扫描不出来停止扫描,指定范围内找不到匹配点位，标记错误匹配点位
     */
    ScanStatus getTaskState(String taskId);

    /**
     * Takes no task id, unlike getTaskState and getTaskProgress.
     */
    void interrupt();

    boolean isDeviceWorking();

    /**
     * 获取任务进度
     */
    int getTaskProgress(String taskId);

    /**
     * A boolean toggle, so pass false to leave mute mode.
     */
    void inMuteMode(boolean isInMute);
}
