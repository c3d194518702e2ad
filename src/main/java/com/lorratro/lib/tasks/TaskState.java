package com.lorratro.lib.tasks;

/**
 * All fields are public and unchecked; progress defaults to 0 and isFinished to false.
 */
public class TaskState {
    public String taskId;//任务id
    public String region;//设备id
    public String state;//任务类型
    public int progress;//任务进度
    public String reason;//任务结果
    public String extras;//额外信息，以json格式传递
    public boolean isFinished;//是否任务结束
}
