/*
 * One measured object: id, direction, mapping ids, walls with their CAD coordinates, drawing id,
 * match score and its list of Measurement entries.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class MeasuerObject {
    public String id;
    public String direction;
    public List<String> mappingIds;
    public List<String> walls;
    public List<List<Integer>> wallCadCoordinate;
    public String drawMapId;
    public double matchScore;
    public List<Measurement> measurements;
}
