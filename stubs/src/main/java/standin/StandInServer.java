// Stand-in servers (the scanner device, the cloud, BIM and OSS can't be had here): the common part,
// an HTTP server on 127.0.0.1 that hands each request's path and body to its subclass.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public abstract class StandInServer {
    private HttpServer server;
    private int lastPort;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Starts on a free port of 127.0.0.1, or again on the port it had, and answers that port. */
    public synchronized int start() throws IOException {
        if (server != null) {
            return lastPort;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        server.createContext("/", exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            try {
                answer(exchange, exchange.getRequestURI().getPath(), readAll(exchange.getRequestBody()));
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return lastPort = server.getAddress().getPort();
    }

    /** Stops answering: the port is then closed. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port it answers on; once stopped, the one it will answer on again when started. */
    public int port() {
        return lastPort;
    }

    /** How many requests came for the path. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    protected abstract void answer(HttpExchange exchange, String path, byte[] body) throws Exception;

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The envelope {"result":"success","data":…}; data that isn't a string goes as its JSON text. */
    static void success(HttpExchange exchange, Object data) throws IOException {
        envelope(exchange, "success", data);
    }

    static void envelope(HttpExchange exchange, String result, Object data) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("result", result);
        reply.put("data", data == null || data instanceof String ? data : JSON.toJSONString(data));
        send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
