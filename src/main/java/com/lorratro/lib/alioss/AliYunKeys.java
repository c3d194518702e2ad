/*
 * Carries the credential strings returned by an OSS upload or download request.
 */
package com.lorratro.lib.alioss;

/**
 * 对应上传下载OSS Request请求得到的返回对象
 */
public class AliYunKeys {

    public String accessKeyId;
    public String accessKeySecret;
    public String expiration;
    public String securityToken;

}
