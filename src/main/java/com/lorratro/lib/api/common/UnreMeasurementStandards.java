/*
 * Holds a list of Design entries together with a list of Standard entries.
 */
package com.lorratro.lib.api.common;

import java.util.List;

public class UnreMeasurementStandards {
    public List<Design> designs;
    public List<Standard> standards;
}
