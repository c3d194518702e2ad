// Stand-in for the BIM API (a server that can't be had here): an HTTP server taking JSON POSTs. It
// keeps the wall-face features of each stage, the old-id data of each stage's tasks and the
// measured data sent to it, starting from standin/stages/bim.json, and answers from what it holds.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BimServer extends StandInServer {
    /** By stage id: {features: [{id, feature, taskId, type}], tasks: {task id: old-id data}}. */
    public final JSONObject stages = JSON.parseObject(new String(CloudServer.data("bim.json"), StandardCharsets.UTF_8));
    /** The measured data sent, by "stageId/unreId" of its region. */
    public final Map<String, JSONObject> measured = new ConcurrentHashMap<>();

    @Override
    protected synchronized void answer(HttpExchange exchange, String path, byte[] body) throws Exception {
        JSONObject in = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/queryTaskByStageId":
                success(exchange, new ArrayList<>(stage(in.getString("stageId")).getJSONObject("tasks").keySet()));
                return;
            case "/queryDataByTaskId":
                for (Object stage : stages.values()) {
                    Object data = ((JSONObject) stage).getJSONObject("tasks").get(in.getString("taskId"));
                    if (data != null) {
                        success(exchange, data);
                        return;
                    }
                }
                CloudServer.fail(exchange, 404, "no such task");
                return;
            case "/queryWallFaceFeature": {
                JSONObject reply = new JSONObject(true);
                reply.put("status", 1);
                reply.put("data", stage(in.getString("stageid")).getJSONArray("features"));
                success(exchange, reply);
                return;
            }
            case "/createWallFaceFeature":
                stage(in.getString("stageid")).put("features",
                        new JSONArray(new ArrayList<>(JSON.parseObject(in.getString("features")).getJSONObject("features").values())));
                success(exchange, "");
                return;
            case "/uploadOldIds":
                stage(in.getString("stageId")).getJSONObject("tasks").put(in.getString("taskId"), JSON.parse(in.getString("oldIds")));
                success(exchange, "");
                return;
            case "/uploadMeasuredData": {
                JSONObject region = JSON.parseObject(in.getString("region"));
                measured.put(region.getString("stageId") + "/" + region.getString("unreId"), in);
                success(exchange, "");
                return;
            }
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    private JSONObject stage(String stageId) {
        JSONObject stage = stages.getJSONObject(stageId);
        if (stage == null) {
            stages.put(stageId, stage = JSON.parseObject("{\"features\":[],\"tasks\":{}}"));
        }
        return stage;
    }
}
