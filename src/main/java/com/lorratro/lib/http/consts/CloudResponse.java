/*
 * Mutable holder for a result string and a data string, both null until set.
 */
package com.lorratro.lib.http.consts;

public class CloudResponse {
    public String data;
    public String result;
}
