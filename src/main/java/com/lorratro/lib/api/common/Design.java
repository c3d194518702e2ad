/*
 * Data holder for one measurement item: its id, its name and two standard values, all kept as
 * strings.
 */
package com.lorratro.lib.api.common;

public class Design {

    /**
     * measurement_item_id : 001
     * measurement_item_name : 吊板地面平整度
     * standard_value : 3
     * standard_value2 : 5
     */

    public String measurement_item_id;
    public String measurement_item_name;
    public String standard_value;
    public String standard_value2;

}
