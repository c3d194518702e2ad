/*
 * Extra integer values, plus rulers stored as nested float lists.
 */
package com.lorratro.lib.api.common.outdata;

import java.util.List;

public class ExtraValue {
    public List<Integer> value;
    public List<List<List<Float>>> rulers;

}
