/*
 * Group of MeasureValue points tied to a drawing and walls, with a match score.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class Measurement {
    public String id;
    public String drawMapId;
    public List<MeasureValue> points;
    public List<String> walls;
    public double matchScore;
}
