/*
 * A plain holder for a rule set's id, name and description, with its MeasureRuler entries in
 * rules.
 */
package com.lorratro.lib.cloud.download;

import java.util.List;

/**
 * One rule set of a stage, with its rules.
 */
public class MeasureStage {
    public String measurementRuleId;
    public String measurementRuleName;
    public String measurementRuleDesc;
    public List<MeasureRuler> rules;
}
