// Stand-in of the scanner device (a device on the phone's Wi-Fi that can't be had here): an HTTP
// server answering the /nuc/ paths from state of its own: its info and software version, its power
// and space, the drawings and tasks it was sent, and each task's files, built on scan-template.json.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A task moves one state on each /nuc/queryState2 poll, after it is reported: pending, scanning,
 * analyzing, finished. The region's opExtra steers it: "fail:&lt;reason&gt;" fails it after scanning
 * with that reason, "refuse:&lt;reason&gt;" makes /nuc/scan refuse it, "manual_match" holds it in
 * manual_match until /nuc/finishmatch (then analyzing) or /nuc/cancelmatch (then failed, match_error),
 * whichever came first.
 */
public class ScannerDevice extends StandInServer {
    public volatile String serial = "UCL360-0001";
    public volatile String version = "1.12.29";
    public volatile String mcuVersion = "2.3.1";
    public volatile boolean lowBattery;
    public volatile boolean lowMemory;

    /** The tasks the device holds, by task id. */
    protected final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    /** The device's files by path; each task's are under /data/tasks/&lt;its first id&gt;. */
    protected final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> draws = new LinkedHashMap<>();

    @Override
    protected void answer(HttpExchange exchange, String path, byte[] body) throws Exception {
        synchronized (tasks) {
            Map<String, String> f = path.equals("/nuc/uploadBIMDraw") ? null : form(body);
            JSONObject task = f == null ? null : tasks.get(f.containsKey("oldID") ? f.get("oldID") : f.get("taskId"));
            if (task == null && path.matches("/nuc/(getResult.*|getPtsenPath|getMatchData|reportFinish|updateTaskID|cancelmatch|finishmatch|updateScanMatch.*)")) {
                envelope(exchange, "fail", "no such task");
                return;
            }
            String dir = task == null ? null : task.getString("dir");
            answer(exchange, path, body, f, task, dir);
        }
    }

    private void answer(HttpExchange exchange, String path, byte[] body, Map<String, String> f, JSONObject task, String dir) throws Exception {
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
                tasks.clear();
                files.clear();
                success(exchange, "");
                return;
            case "/nuc/uploadBIMDraw": {
                String doc = "doc" + (draws.size() + 1);
                draws.put(doc, part(exchange, body, "draw"));
                success(exchange, doc);
                return;
            }
            case "/nuc/scan": {
                String plan = JSON.parseObject(f.get("region")).getString("opExtra");
                String refused = lowBattery ? "low battery" : lowMemory ? "Insufficient disk space"
                        : plan != null && plan.startsWith("refuse:") ? plan.substring(7) : null;
                if (refused != null) {
                    envelope(exchange, "fail", refused);
                    return;
                }
                tasks.put(f.get("taskId"), scan(f, plan == null ? "" : plan));
                success(exchange, f.get("taskId"));
                return;
            }
            case "/nuc/queryState2": {
                String states = JSON.toJSONString(tasks.values());
                tasks.values().forEach(ScannerDevice::advance);
                success(exchange, states);
                return;
            }
            case "/nuc/getResult":
                success(exchange, text(task.getString("result")));
                return;
            case "/nuc/getResultPath":
                success(exchange, dir);
                return;
            case "/nuc/getPtsenPath":
                success(exchange, task.getString("ptsen"));
                return;
            case "/nuc/getMatchData":
                success(exchange, dir + "/match.json");
                return;
            case "/nuc/downloadFile": {
                byte[] bytes = files.get(f.get("fileUrl"));
                send(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
                return;
            }
            case "/nuc/getDeviceLogs": {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry(serial + ".log"));
                    out.write((serial + " " + version + ": " + tasks.size() + " tasks\n").getBytes(StandardCharsets.UTF_8));
                }
                send(exchange, 200, zip.toByteArray());
                return;
            }
            case "/nuc/reportFinish":
                task.put("isFinished", true);
                success(exchange, task.getString("taskId"));
                return;
            case "/nuc/updateTaskID": {
                tasks.remove(task.getString("taskId"));
                tasks.put(f.get("newID"), task);
                task.put("taskId", f.get("newID"));
                JSONObject result = JSON.parseObject(text(task.getString("result")), Feature.OrderedField);
                result.put("unreTaskId", f.get("newID"));
                put(task.getString("result"), result.toJSONString());
                success(exchange, f.get("newID"));
                return;
            }
            case "/nuc/cancelmatch":
            case "/nuc/finishmatch":
                if (!"manual_match".equals(task.getString("state"))) {
                    envelope(exchange, "fail", "not in manual match");
                    return;
                }
                task.putIfAbsent("match", path.endsWith("cancelmatch") ? "cancel" : "finish");
                success(exchange, task.getString("state"));
                return;
            case "/nuc/updateScanMatchMatrix": {
                JSONArray m = null;
                try {
                    m = JSON.parseArray(f.get("matrix"));
                } catch (RuntimeException ignored) {
                }
                if (m == null || m.size() != 9) {
                    envelope(exchange, "fail", "matrix error");
                    return;
                }
                JSONObject result = JSON.parseObject(text(task.getString("result")), Feature.OrderedField);
                transform(result.get("data"), m);
                result.put("matrix", m);
                put(task.getString("result"), result.toJSONString());
                success(exchange, result.toJSONString());
                return;
            }
            case "/nuc/updateScanMatchWallMapping": {
                JSONObject match = JSON.parseObject(text(dir + "/match.json"), Feature.OrderedField);
                if (!match.getJSONObject("scanWalls").containsKey(f.get("scanWallId"))) {
                    envelope(exchange, "fail", "no such wall");
                    return;
                }
                match.getJSONObject("mapping").values().remove(f.get("scanWallId"));
                match.getJSONObject("mapping").put(f.get("drawWallId"), f.get("scanWallId"));
                match.put("oldIds", f.get("oldIds"));
                put(dir + "/match.json", match.toJSONString());
                success(exchange, match.toJSONString());
                return;
            }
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

    private static void advance(JSONObject task) {
        String plan = task.getString("plan");
        switch (task.getString("state")) {
            case "pending":
                task.put("state", "scanning");
                task.put("progress", 50);
                return;
            case "scanning":
                task.put("state", plan.startsWith("fail:") ? "failed" : plan.equals("manual_match") ? "manual_match" : "analyzing");
                task.put("reason", plan.startsWith("fail:") ? plan.substring(5) : null);
                return;
            case "manual_match":
                if (task.containsKey("match")) {
                    task.put("state", task.get("match").equals("finish") ? "analyzing" : "failed");
                    task.put("reason", task.get("match").equals("finish") ? null : "match_error");
                }
                return;
            case "analyzing":
                task.put("state", "finished");
                task.put("progress", 100);
        }
    }

    /** The task of a /nuc/scan, with its files built from the template, the region and the drawing. */
    private JSONObject scan(Map<String, String> f, String plan) throws IOException {
        String id = f.get("taskId"), dir = "/data/tasks/" + id;
        JSONObject region = JSON.parseObject(f.get("region"));
        JSONObject template = JSON.parseObject(new String(readAll(getClass().getResourceAsStream("scan-template.json")), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject ricent = JSON.parseObject(draws.getOrDefault(f.get("draw"), "{}"), Feature.OrderedField).getJSONObject("ricent");
        JSONObject point = find(ricent == null ? null : ricent.getJSONArray("auto_plan_point"), region.getString("pointId"));
        JSONObject room = find(ricent == null ? null : ricent.getJSONArray("room"), point == null ? null : point.getString("room"));
        JSONArray drawWalls = new JSONArray();
        for (Object w : ricent == null || ricent.getJSONArray("wall") == null ? template.getJSONArray("walls") : ricent.getJSONArray("wall")) {
            String in = ((JSONObject) w).getString("room");
            if (room == null || in == null || in.equals(room.getString("id"))) {
                drawWalls.add(w);
            }
        }
        JSONObject result = template.getJSONObject("result");
        result.put("unreTaskId", id);
        result.put("mergeId", region.getString("mergeId"));
        result.put("pointId", region.getString("pointId"));
        result.put("room", room == null ? null : room.getString("name"));
        boolean located = point != null && point.get("x") != null;
        result.put("pointCoordinate", located ? point.getString("x") + "," + point.getString("y") : null);
        result.put("deviceId", serial);
        result.put("deviceVersion", version);
        JSONArray walls = result.getJSONObject("data").getJSONArray("walls");
        JSONObject match = new JSONObject(true);
        match.put("taskId", id);
        match.put("autoPlanPointId", region.getString("pointId"));
        match.put("drawWalls", drawWalls);
        match.put("scanWalls", new JSONObject(true));
        match.put("mapping", new JSONObject(true));
        StringBuilder contour = new StringBuilder("<roomcontour taskId=\"" + id + "\">\n");
        for (int i = 0; i < drawWalls.size(); i++) {
            JSONObject d = drawWalls.getJSONObject(i), wall = JSON.parseObject(template.getString("wall"), Feature.OrderedField);
            double x1 = d.getDoubleValue("StartX"), y1 = d.getDoubleValue("StartY"), x2 = d.getDoubleValue("EndX"), y2 = d.getDoubleValue("EndY");
            double score = !located ? 0.9
                    : Math.round(100 - Math.hypot(point.getDoubleValue("x") - (x1 + x2) / 2, point.getDoubleValue("y") - (y1 + y2) / 2) / 100) / 100.0;
            wall.put("id", "w" + (i + 1));
            wall.put("drawMapId", d.getString("id"));
            wall.put("matchScore", score);
            wall.put("mappingIds", JSON.parseArray("[\"m" + (i + 1) + "\"]"));
            wall.put("wallCadCoordinate", JSON.parseArray("[[" + Math.round(x1) + "," + Math.round(y1) + "],[" + Math.round(x2) + "," + Math.round(y2) + "]]"));
            for (Object m : wall.getJSONArray("measurements")) {
                for (Object p : ((JSONObject) m).getJSONArray("points")) {
                    ((JSONObject) p).put("id", "w" + (i + 1) + ((JSONObject) p).getString("id"));
                    ((JSONObject) p).put("cadCoordinate", JSON.parseArray("[" + Math.round((x1 + x2) / 2) + "," + Math.round((y1 + y2) / 2) + "]"));
                }
            }
            walls.add(wall);
            JSONObject mapping = (JSONObject) d.clone();
            mapping.put("length", Math.round(Math.hypot(x2 - x1, y2 - y1)));
            mapping.put("scan_quality", score);
            mapping.put("type", "wall");
            mapping.put("material", "concrete");
            result.getJSONObject("mapping").put("m" + (i + 1), mapping);
            match.getJSONObject("mapping").put(d.getString("id"), "w" + (i + 1));
        }
        byte[] jpg = readAll(getClass().getResourceAsStream("contour.jpg"));
        for (Object w : walls) {
            JSONObject wall = (JSONObject) w;
            result.getJSONArray("files").add(JSON.parseObject("{\"wallid\":\"" + wall.getString("id") + "\",\"path\":\"mesh_" + wall.getString("id") + ".jpg\"}"));
            match.getJSONObject("scanWalls").put(wall.getString("id"), wall.get("wallCadCoordinate"));
            contour.append("  <wall id=\"").append(wall.getString("id")).append("\" points=\"").append(wall.get("wallCadCoordinate")).append("\"/>\n");
            files.put(dir + "/meshes_bump/bump_map" + wall.getString("id") + ".jpg", jpg);
        }
        for (Object file : result.getJSONArray("files")) {
            String name = dir + "/" + ((JSONObject) file).getString("path");
            ((JSONObject) file).put("path", name);
            files.put(name, jpg);
            files.put(name.replace(".jpg", "_raw.jpg"), jpg);
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        put(dir + "/" + id + "_ruixin.json", result.toJSONString());
        put(dir + "/" + id + "_ruixin.json_bak.json", result.toJSONString());
        put(dir + "/region.json", f.get("region"));
        put(dir + "/ruler.json", f.getOrDefault("rulers", "[]"));
        put(dir + "/standard.json", f.get("standards"));
        put(dir + "/oldIds.json", f.get("oldIds"));
        put(dir + "/feature.json", f.get("feature"));
        put(dir + "/rescan.old", f.get("old"));
        put(dir + "/measurementItem.json", template.getString("measurementItem"));
        put(dir + "/step_env.txt", "{\"scan_start_time\":\"" + now + "\",\"scan_finish_time\":\"" + now + "\",\"steps_with_prev_task\":" + tasks.size() + "}");
        put(dir + "/roomcontour.xml", contour + "</roomcontour>\n");
        put(dir + "/match.json", match.toJSONString());
        put(dir + "/dire.txt", "0\n");
        put(dir + "/scan_" + id + "-aipcloud.ptsen", "ptsen " + id + "\n");
        put(dir + "/scan_" + id + "-aipcloud.json", "{\"temperature\":25.5}");
        files.put(dir + "/roomcontour.jpg", jpg);
        JSONObject task = new JSONObject(true);
        task.put("taskId", id);
        task.put("region", f.get("region"));
        task.put("state", "pending");
        task.put("progress", 0);
        task.put("extras", f.get("extras"));
        task.put("isFinished", false);
        task.put("plan", plan);
        task.put("dir", dir);
        task.put("result", dir + "/" + id + "_ruixin.json");
        task.put("ptsen", dir + "/scan_" + id + "-aipcloud.ptsen");
        return task;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Moves every drawing coordinate ([x, y]) of the result by the 3x3 matrix, row by row. */
    private static void transform(Object node, JSONArray m) {
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(o -> transform(o, m));
        } else if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                if (e.getKey().equals("cadCoordinate")) {
                    move((JSONArray) e.getValue(), m);
                } else if (e.getKey().equals("wallCadCoordinate")) {
                    ((JSONArray) e.getValue()).forEach(p -> move((JSONArray) p, m));
                } else {
                    transform(e.getValue(), m);
                }
            }
        }
    }

    private static void move(JSONArray p, JSONArray m) {
        double x = p.getDoubleValue(0), y = p.getDoubleValue(1);
        p.set(0, Math.round(m.getDoubleValue(0) * x + m.getDoubleValue(1) * y + m.getDoubleValue(2)));
        p.set(1, Math.round(m.getDoubleValue(3) * x + m.getDoubleValue(4) * y + m.getDoubleValue(5)));
    }

    private void put(String path, String text) {
        if (text != null) {
            files.put(path, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String text(String path) {
        return new String(files.get(path), StandardCharsets.UTF_8);
    }

    /** The text of a multipart/form-data part. */
    private static String part(HttpExchange exchange, byte[] body, String name) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        for (String p : new String(body, StandardCharsets.UTF_8).split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            if (p.contains("name=\"" + name + "\"")) {
                return p.substring(p.indexOf("\r\n\r\n") + 4, p.lastIndexOf("\r\n"));
            }
        }
        return null;
    }
}
