/*
 * Scan measurements grouped by kind: a single floor and room, plus lists of walls, multiwalls,
 * ceilings and openings.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class MeasureData {
    public MeasuerObject floor;
    public MeasuerObject room;
    public List<MeasuerObject> walls;
    public List<MeasuerObject> multiwalls;
    public List<MeasuerObject> ceiling;
    public List<MeasuerObject> openings;
}
