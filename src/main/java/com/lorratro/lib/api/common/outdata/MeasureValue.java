/*
 * One measured point: rulers, match score, CAD, contour and raw coordinates, values, result and
 * design values. It also holds the wall type, an ExtraValue and ids linking it to a sub-wall,
 * point, rule, feature and task.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class MeasureValue {
    public String id;
    public List<List<Double>> rulers;
    public double matchScore;
    public List<Double> cadCoordinate;
    public List<Double> contourCoordinate;
    public List<List<Double>> coordinate;
    public List<String> value;
    public String result;
    public String designValues;
    public String wallType;
    public ExtraValue extraValue;
    public String subWallId;
    public String pointid;
    public String critical_type;
    public String ruleNo;
    public String feature;
    public String taskid;
}
