/*
 * Holds a result string and a data string, both null until assigned.
 */
package com.lorratro.lib.http.consts;

public class DeviceResponse {
    public String data;
    public String result;
}
