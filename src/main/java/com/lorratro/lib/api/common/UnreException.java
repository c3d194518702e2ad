/*
 * Unchecked exception that keeps its own message and numeric code in its own fields and returns
 * them through getUnreErrorCode and getUnreErrorMessage. The two constants give codes for general
 * and network failures.
 */
package com.lorratro.lib.api.common;

public class UnreException extends RuntimeException{

    public static final int EXCPECTION_ERROR = 0x65;
    public static final int NETWORK_ERROR = 0x194;

    private String message;
    private int code;
    public UnreException(String message, int code){
        this.message=message;
        this.code=code;
    }

    public int getUnreErrorCode(){
        return code;
    }

    public String getUnreErrorMessage(){
        return message;
    }
}
