// Stand-in for the game-performance SDK's server (cloud config, event reports, pre-download tasks
// and files), for the mgpa example. A plain JDK HttpServer on 127.0.0.1.
package standin.mgpa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {
    private final HttpServer server;
    private volatile String cloudConfig = "{}";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Names of the events received, in order.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setCloudConfig(String json) {
        cloudConfig = json;
    }

    public void addFile(String name, byte[] content) {
        files.put(name, content);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/cloud/config")) {
                reply(exchange, 200, cloudConfig.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stat/log_report") || path.equals("/stat_v2/log_report")) {
                JSONObject report = new JSONObject(new String(request, StandardCharsets.UTF_8));
                boolean valid = report.optString("encrypted_data").length() > 0;
                if (valid) {
                    events.add(report.getString("event_name"));
                }
                reply(exchange, 200, ("{\"ret\":" + (valid ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/predownload/tasks")) {
                JSONArray tasks = new JSONArray();
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    tasks.put(new JSONObject().put("id", file.getKey()).put("url", url() + "/files/" + file.getKey())
                            .put("fileName", file.getKey()).put("md5", md5(file.getValue())).put("size", file.getValue().length));
                }
                reply(exchange, 200, new JSONObject().put("tasks", tasks).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                reply(exchange, 200, files.get(path.substring(7)));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
