/*
 * Carries a success flag, a reason text and an optional typed payload, all fixed after
 * construction since only the constructors set them.
 */
package com.lorratro.lib.http.consts;

//用于封装结果型的回调信息
public class HttpResult<T> {
    private boolean result = false;
    private String reason = "";
    private T data;

    /**
     * Leaves data null; a null reason passed in replaces the empty default.
     */
    public HttpResult(boolean result, String reason){
        this.result = result;
        this.reason = reason;
    }

    public HttpResult(boolean result, String reason, T data){
        this.result = result;
        this.reason = reason;
        this.data = data;
    }

    public T getData()
    {
        return data;
    }

    public String getReason()
    {
        return reason;
    }

    public boolean getResult()
    {
        return result;
    }

}
