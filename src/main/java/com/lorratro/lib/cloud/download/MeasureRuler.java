/*
 * A key, a value and a description, all kept as plain strings.
 */
package com.lorratro.lib.cloud.download;

/**
 * One rule of a rule set.
 */
public class MeasureRuler {
    public String rule_key;
    public String rule_value;
    public String rule_desc;
}
