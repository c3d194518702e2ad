/*
 * Input for a rescan: XML data and a point coordinate string, earlier MeasureValue entries,
 * mappings by string key and a drawing outline map. Each collection starts empty, not null.
 */
package com.lorratro.lib.api.common;

import com.lorratro.lib.api.common.outdata.MappingData;
import com.lorratro.lib.api.common.outdata.MeasureValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnreRescanData {
    public String xmlData;
    public String pointCoordinate;
    public List<MeasureValue> oldIds = new ArrayList<>();
    public HashMap<String,MappingData> mapping = new HashMap<>();
    public HashMap<String, Object> drawing_outline = new HashMap<>();
}
