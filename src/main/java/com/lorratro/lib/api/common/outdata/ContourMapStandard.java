/*
 * Pairs a list of RGB integers with a text description.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class ContourMapStandard {
    public List<Integer> RGB;
    public String desc;
}
