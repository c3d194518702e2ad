// Stand-in of the scanner device (a device on the phone's Wi-Fi that can't be had here): an HTTP
// server answering the /nuc/ paths from state of its own: its info and software version, its power
// and space, and the tasks it was sent.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScannerDevice extends StandInServer {
    public volatile String serial = "UCL360-0001";
    public volatile String version = "1.12.29";
    public volatile String mcuVersion = "2.3.1";
    public volatile boolean lowBattery;
    public volatile boolean lowMemory;

    /** The tasks the device holds, by task id. */
    protected final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    @Override
    protected void answer(HttpExchange exchange, String path, byte[] body) throws Exception {
        switch (path) {
            case "/nuc/getDeviceInfo": {
                JSONObject info = new JSONObject(true);
                info.put("SN", serial);
                info.put("Version", version);
                info.put("MCUVersion", mcuVersion);
                info.put("ImuId", "IMU-" + serial);
                info.put("MotorId", "MOTOR-" + serial);
                info.put("LidarId", "LIDAR-" + serial);
                success(exchange, info);
                return;
            }
            case "/nuc/getDeviceState":
                success(exchange, deviceState());
                return;
            case "/nuc/querryDevicePowerAndSPace": {
                JSONObject status = new JSONObject(true);
                status.put("lowBattery", lowBattery);
                status.put("lowMemory", lowMemory);
                success(exchange, status);
                return;
            }
            case "/nuc/clean":
                synchronized (tasks) {
                    tasks.clear();
                }
                success(exchange, "");
                return;
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    /** Working while a task is neither finished nor failed. */
    private JSONObject deviceState() {
        List<JSONObject> list = new ArrayList<>();
        boolean working = false;
        synchronized (tasks) {
            for (JSONObject task : tasks.values()) {
                String state = task.getString("state");
                working |= !"finished".equals(state) && !"failed".equals(state);
                JSONObject detail = new JSONObject(true);
                detail.put("currentTaskId", task.getString("taskId"));
                detail.put("region", task.getString("region"));
                detail.put("state", state);
                detail.put("extras", task.getString("extras"));
                detail.put("progress", task.getIntValue("progress"));
                list.add(detail);
            }
        }
        JSONObject state = new JSONObject(true);
        state.put("state", working ? "Working" : "Idle");
        state.put("tasks", list);
        return state;
    }
}
