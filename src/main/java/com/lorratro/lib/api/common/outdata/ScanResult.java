/*
 * Full result of one scan: room, credibility, pass flag and the MeasureData tree, plus task,
 * device, version, merge and point identifiers. Its list and map fields start empty, not null, so
 * entries can be added directly.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanResult {
    public String room;
    public double credibility;
    public String ispass;
    public MeasureData data;
    public String unreTaskId;
    public String deviceId;
    public String deviceVersion;
    public String version;
    public String taskTimestamp;
    public String mergeId;
    public String mergeTimestamp;
    public List<Double> matrix;
    public String pointCoordinate;
    public String pointId;
    public double device_position_offset;
    public List<ContourFile> files = new ArrayList<>();
    public HashMap<String,MappingData> mapping = new HashMap<>();
    public HashMap<String, Object> drawing_outline = new HashMap<>();
    public HashMap<String, Object> scan_roomContour = new HashMap<>();
    public HashMap<String, Object> bestForMatch = new HashMap<>();
    /**
     * Each recommended station is an untyped map keyed by strings.
     */
    public List<HashMap<String, Object>> recommendedScanStation = new ArrayList<>();

}
