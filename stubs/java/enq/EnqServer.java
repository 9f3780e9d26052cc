/*
 * Stand-in for the network-diagnosis library's cloud server (the "enq"/"task" interfaces of
 * com.belmeno.tgpatask) and for its cloud storage, for examples on this machine: an HTTPS server on
 * 127.0.0.1, with the TLS context handed in by the host. It hands out the task list its operator set,
 * tells a client its own address, grants and stores uploads, keeps QoS sessions and collects reports.
 */
package enq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnqServer {
    private final HttpsServer server;
    private JSONArray tasks = new JSONArray();
    private byte[] file = new byte[0];
    public final List<JSONObject> reports = new ArrayList<>();
    public final Map<String, Integer> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> qosSessions = new ConcurrentHashMap<>();

    public EnqServer(SSLContext sslContext) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The task list the operator releases to clients. */
    public void setTasks(JSONArray tasks) {
        this.tasks = tasks;
    }

    /** The file served at /file, in ranges. */
    public void setFile(byte[] file) {
        this.file = file;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            JSONObject request = body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            switch (path) {
                case "/enq/probe_server":
                    send(exchange, 200, new JSONObject().put("code", 0).put("message", "ok").put("ip", client).put("task", tasks));
                    return;
                case "/enq/probe_redis":
                case "/enq/getip":
                    send(exchange, 200, client);
                    return;
                case "/enq/custompipe":
                    String ip = request.optString("cip", client);
                    InetAddress address = InetAddress.getByName(ip.isEmpty() ? client : ip);
                    String region = address.isLoopbackAddress() ? "loopback" : address.isSiteLocalAddress() ? "private network" : "unknown";
                    send(exchange, 200, new JSONObject().put("message", "success").put("ip", ip).put("region", region)
                            .put("cmdId", request.optString("cmdId")));
                    return;
                case "/enq/startQos":
                    JSONObject instances = new JSONObject();
                    JSONArray ips = request.getJSONArray("ip");
                    for (int i = 0; i < ips.length(); i++) {
                        String instance = UUID.randomUUID().toString();
                        qosSessions.put(instance, ips.getString(i));
                        instances.put(ips.getString(i), instance);
                    }
                    send(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("uuid", UUID.randomUUID().toString())
                            .put("tag", request.optString("qosType")).put("monitorDuration", 60).put("qosDuration", 600)
                            .put("monitorFreq", 1000).put("isOpenPingMonitor", false).put("referIp", new JSONArray())
                            .put("qosIpInstanceIdMap", instances)));
                    return;
                case "/enq/stopQos":
                case "/enq/queryQos":
                    JSONObject states = new JSONObject();
                    JSONArray ids = request.getJSONArray("instanceId");
                    for (int i = 0; i < ids.length(); i++) {
                        boolean known = path.endsWith("stopQos") ? qosSessions.remove(ids.getString(i)) != null
                                : qosSessions.containsKey(ids.getString(i));
                        states.put(ids.getString(i), known ? "success" : "unknown");
                    }
                    send(exchange, 200, new JSONObject().put("code", 0).put("data", states));
                    return;
                case "/task/query_tapd_template":
                case "/task/query_tapd_option":
                    // The request is encrypted for the real server's key; this one has no templates to offer.
                    send(exchange, 200, new JSONObject().put("code", "0").put("data", "[]"));
                    return;
                case "/enq/getfiletoken":
                case "/task/getfiletoken":
                    String authCode = UUID.randomUUID().toString();
                    send(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("url", host() + "/cos")
                            .put("authCode", authCode).put("authCodes", ";;" + authCode).put("destName", "upload-" + System.currentTimeMillis() + ".zip")));
                    return;
                case "/task/report_data":
                    synchronized (reports) {
                        reports.add(request);
                    }
                    send(exchange, 200, new JSONObject().put("code", 0));
                    return;
                case "/file":
                    String[] range = exchange.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-");
                    int start = Integer.parseInt(range[0]);
                    int end = Math.min(Integer.parseInt(range[1]), file.length - 1);
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
                    send(exchange, 206, java.util.Arrays.copyOfRange(file, start, end + 1));
                    return;
                default:
                    if (path.startsWith("/cos/") && "PUT".equals(exchange.getRequestMethod())
                            && exchange.getRequestHeaders().getFirst("Authorization") != null) {
                        uploads.put(path.substring(5), body.length);
                        send(exchange, 200, "");
                        return;
                    }
                    send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 400, e.toString());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
