// Stand-in for the UCL360 cloud API (a server that can't be had here): an HTTP server taking the
// SDK's signed form POSTs. It checks each token against its app secret, answers a stage's profile
// from the stage data in standin/stages/ (stages.json and the files it names), hands out OSS keys,
// and keeps the measurement results and the issues reported to it (/reportIssue). Each start also
// starts its BIM and OSS stand-ins and puts the stages' drawing zips and rescans (back) into OSS.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudServer extends StandInServer {
    /** The OSS bucket of drawings and rescans. */
    public static final String BUCKET = "unre-ucl360/";
    public volatile String appSecret;
    public final BimServer bim = new BimServer();
    public final OssServer oss = new OssServer();
    public final List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> issues = Collections.synchronizedList(new ArrayList<>());
    /** The stage profiles, by stage id, with $CLOUD_URL and $BIM_URL filled in (on each start). */
    private volatile JSONObject stages;

    public CloudServer(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public synchronized int start() throws IOException {
        bim.start();
        oss.start();
        int port = super.start();
        stages = JSON.parseObject(new String(data("stages.json"), StandardCharsets.UTF_8)
                .replace("$CLOUD_URL", url()).replace("$BIM_URL", bim.url()));
        for (Object stage : stages.values()) {
            for (JSONObject draw : ((JSONObject) stage).getJSONArray("draws").toJavaList(JSONObject.class)) {
                oss.objects.put(BUCKET + draw.getString("doc_path"), zip(draw.getString("draw_id") + ".json"));
            }
            for (JSONObject rescan : ((JSONObject) stage).getJSONArray("rescans").toJavaList(JSONObject.class)) {
                oss.objects.put(BUCKET + rescan.getString("osspath"), data(rescan.getString("rescan_task_id") + ".rescan"));
            }
        }
        return port;
    }

    @Override
    protected void answer(HttpExchange exchange, String path, byte[] body) throws Exception {
        if ("/reportIssue".equals(path)) {
            issues.add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            success(exchange, "issue-" + issues.size());
            return;
        }
        Map<String, String> form = new TreeMap<>(form(body));
        String token = form.remove("token");
        if (!md5Hex(String.join("", form.values()) + appSecret).equals(token)) {
            fail(exchange, 401, "token mismatch");
            return;
        }
        switch (path) {
            case "/open/ricent/downloadProjectProfiles": {
                JSONObject params = JSON.parseObject(form.get("params"));
                JSONObject stage = stages.getJSONObject(params.getString("stageId"));
                if (stage == null) {
                    fail(exchange, 404, "no such stage");
                    return;
                }
                List<String> drawIds = JSON.parseArray(params.getString("draws"), String.class);
                JSONObject profile = new JSONObject(new LinkedHashMap<>(stage));
                profile.put("draws", stage.getJSONArray("draws").stream()
                        .filter(draw -> drawIds.contains(((JSONObject) draw).getString("draw_id"))).collect(Collectors.toList()));
                success(exchange, profile);
                return;
            }
            case "/storage/aliyun/getAccessToken": {
                JSONObject keys = new JSONObject(true);
                keys.put("accessKeyId", "STS." + md5Hex("id" + form.get("timestamp")));
                keys.put("accessKeySecret", md5Hex("secret" + form.get("timestamp")));
                keys.put("expiration", Instant.now().plusSeconds(3600).toString());
                keys.put("securityToken", md5Hex("token" + form.get("timestamp")));
                success(exchange, keys);
                return;
            }
            case "/open/ricent/uploadMeasurementResult":
                results.add(JSON.parseObject(form.get("params")));
                success(exchange, "success");
                return;
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    static void fail(HttpExchange exchange, int code, String msg) throws IOException {
        JSONObject error = new JSONObject(true);
        error.put("code", code);
        error.put("msg", msg);
        envelope(exchange, "fail", error);
    }

    /** The lowercase hex MD5 of the text's bytes in the platform charset, as the SDK signs. */
    static String md5Hex(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /** A file of the stage data folder standin/stages/. */
    static byte[] data(String name) {
        try (InputStream in = CloudServer.class.getResourceAsStream("/standin/stages/" + name)) {
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static byte[] zip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data(name));
        }
        return bytes.toByteArray();
    }
}
