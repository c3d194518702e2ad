/*
 * Holds process-wide settings in public static fields that any code may reassign, plus device
 * details read once through DeviceUtils when the class is first loaded.
 */
package app.config;

import com.blankj.utilcode.util.DeviceUtils;
import com.lorratro.lib.config.BusinessConfig;

public class AppConfig {
    /**
     * baseUrl and baseHost default to the same host; reassigning one leaves the other unchanged.
     */
    public static String baseUrl = "http://192.168.137.1";
    public static String baseHost = "192.168.137.1";

    /**
     * unreUrl, accessKey and accessSecret start as null; nothing in this class assigns them.
     */
    public static String unreUrl;
    public static String accessKey;
    public static String accessSecret;
    /** Aliyun OSS's endpoint (unreUrl above is the cloud API's base URL). */
    public static String aliyunOssEndpoint = "https://oss-accelerate.aliyuncs.com";

    public static final String manufacturer = DeviceUtils.getManufacturer();//设备厂商
    public static final String androidId = DeviceUtils.getAndroidID();// 设备id
    public static final String uniqueDeviceId = DeviceUtils.getUniqueDeviceId();// 设备id
    public static final String model = DeviceUtils.getModel();// 设备型号
    public static final int sdkVersionCode = DeviceUtils.getSDKVersionCode();// 安卓版本号
    public static final String sdkVersionName = DeviceUtils.getSDKVersionName();// 安卓版本

    public static BusinessConfig businessConfig = null;//业务相关配置项
    public static boolean versionCheckEnabled = false;//扫描时是否检查设备版本


}
