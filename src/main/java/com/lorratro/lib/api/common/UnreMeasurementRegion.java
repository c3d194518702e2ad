package com.lorratro.lib.api.common;

public class UnreMeasurementRegion {
    public String projectId;
    public String location;
    public String stageId;
    public String buildingId;
    public String suiteId;
    public String floorId;
    public String unreId; //图id
    public String mergeId; //合并图纸/拼色图id
    public String category; // 0室内 1剪力墙 2梁柱 3地下室 4地坪 5外墙
    public String pointId;
    public String pointDesc;
    /**
     * These last four default to "" rather than null, unlike the fields above.
     */
    public String opRole = ""; //图纸编辑角色, 0管理者,1 扫描人员, 2审核人员
    public String opExtra = "";
    public String regionDesc = "";
    public String drawId = "";
}
