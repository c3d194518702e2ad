/*
 * Mutable pair of an error code and message; code starts 0, msg null.
 */
package com.lorratro.lib.http.consts;

public class CloudError{
    public int code;
    public String msg;
}
