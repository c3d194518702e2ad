package com.lorratro.lib.api.common;

public class Standard {

    /**
     * measurement_item_id : 002
     * measurement_item_name : 转角竖向通直
     * min_value : 3.5
     * max_value : 6
     * quality_algorithm : -1
     * conditions :
     * unit : mm
     */

    public String measurement_item_id;
    public String measurement_item_name;
    /**
     * min_value and max_value are Strings such as "3.5", so parse them as decimals, not ints.
     */
    public String min_value;
    public String max_value;
    public String quality_algorithm;
    public String conditions;
    public String unit;

}
