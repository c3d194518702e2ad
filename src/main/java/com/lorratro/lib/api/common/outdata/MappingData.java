package com.lorratro.lib.api.common.outdata;

public class MappingData {
    /**
     * id and the doubles default to 0, so an unset value reads as zero.
     */
    public int id; //cad图纸
    public double EndX; //cad图纸
    public double EndY; //cad图纸
    public double StartX; //cad图纸
    public double StartY; //cad图纸
    public double length; // cad图纸
    public double scan_quality;   //扫描质量，扫描结果
    public String type;  //扫描匹配到的点位type
    public String material; //点位材料
}
