/*
 * Measurement rule descriptor: id, name, drawing type and stage mapping.
 */
package com.lorratro.lib.api.common;

public class UnreMeasurementRule {
    public String ruleId;
    public String ruleName;
    public String drawType;
    public String stageMapping;
}
