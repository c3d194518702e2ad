/*
 * A single key-value rule setting, with both parts stored as strings.
 */
package com.lorratro.lib.api.common;

public class UnreMeasurementRules {
    public String rule_key;
    public String rule_value;
}
