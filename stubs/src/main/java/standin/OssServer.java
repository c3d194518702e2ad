// Stand-in for Aliyun OSS (an object store that can't be had here): an HTTP server for the OSS
// SDK's path-style requests (http://127.0.0.1:port/<bucket>/<key>). PUT stores an object, GET and
// HEAD serve it back, and a missing one is answered 404 NoSuchKey. Signatures are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer extends StandInServer {
    /** The objects held, by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    @Override
    protected void answer(HttpExchange exchange, String path, byte[] body) throws Exception {
        String name = path.substring(1);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            objects.put(name, body);
            send(exchange, 200, new byte[0]);
            return;
        }
        // Every method but PUT and HEAD is served as a GET, so a DELETE returns the object and
        // keeps it, where OSS removes it and answers 204.
        byte[] object = objects.get(name);
        if ("HEAD".equals(method)) {
            send(exchange, object == null ? 404 : 200, new byte[0]);
        } else if (object == null) {
            send(exchange, 404, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>0</RequestId>"
                    + "<HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, object);
        }
    }
}
