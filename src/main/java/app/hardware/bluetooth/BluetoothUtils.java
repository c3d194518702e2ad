/*
 * Installs a connection callback on the shared MileseeySdk instance and starts the BLE service.
 * The callback only logs each event's type and data; its connected, disconnected and getData
 * branches take no further action.
 */
package app.hardware.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorratro.lib.hardware.bt.mileseey.BluetoothLeService;

import java.util.Map;

public class BluetoothUtils {

    /**
     * 初始化蓝牙设置监听
     */
    public static void initSdk(Context context) {
        // The holder builds one instance on first use, so this callback is the one that
        // MileseeySdk's broadcast receiver calls.
        MileseeySdk sdk = MileseeySdk.SingletonHolder.instance;
        sdk.connectCallback = new MileseeySdk.ConnectCallback() {
            @Override
            public void onEvent(Map<String, String> message) {
                String type = message.get("type");
                Log.i("BluetoothUtils", "MileseeyBTSDK.MC_SDK().setmConnectCallBack:::type=" + type + ",data=" + message.get("data"));
                if (type.equals("connected")) {//连接成功
                } else if (type.equals("disconnected")) {//连接断开或失败
                } else if (type.equals("getData")) {//收到数据
                    String data = message.get("data");
                    String asData = message.get("asdata");

                }
            }
        };

        // Started, the service and its connection outlive the device list's binding.
        context.startService(new Intent(context, BluetoothLeService.class));
    }
}
