/*
 * Keeps one shared AliYunKeys value, fetched through CloudRequest.getAccessToken, and fetches it
 * again when none is held or the last fetch is over 30 minutes old.
 */
package app.aliyun;

import app.cloud.request.CloudRequest;
import app.logging.UclLog;

import com.lorratro.lib.alioss.AliYunKeys;
import com.lorratro.lib.http.consts.HttpResult;

import java.util.Date;

public class AliYunHelper {
    public static final AliYunHelper instance = new AliYunHelper();
    public AliYunKeys keys;
    public long keysFetchTime;

    // Keys are cached and fetched again after 30 minutes
    public AliYunKeys getKeys(){
        if(keys == null || (new Date().getTime() - keysFetchTime) > 30 * 60 * 1000) {
            // Cleared first, so a failed or thrown fetch makes this call return null instead of
            // stale keys, and the next call tries again.
            keys = null;
            try {
                HttpResult<AliYunKeys> cloudResult = CloudRequest.getAccessToken();
                if(cloudResult.getResult()){
                    keys = cloudResult.getData();
                    keysFetchTime = new Date().getTime();
                }
            } catch (Exception ex ){
                UclLog.error("AliYunHelper","[GetYunKeys] error:"+ex.getMessage());
                ex.printStackTrace();
            }
        }
        return keys;
    }

}
