package standin.httpdns;

import com.jalnovel.oversea.httpdns.AesCipherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the HttpDns service and its oversea control service, on 127.0.0.1 (the real ones
 * are not part of this program). The control service answers over HTTPS with the given SSLContext.
 * <ul>
 * <li>GET /config?appid=&bundle=&token= : with the control token, a JSON array holding the HttpDns
 * service's config (sip, id, proto http, enc aes, t).</li>
 * <li>GET /d?dn=&id=[&type=aaaa] : dn is the AES-encrypted domain; the answer is
 * "0,{encrypted "ip1;ip2,ttl|clientIp"}", or "code,message" on failure. Names come from the records
 * given, else from this machine's resolver.</li>
 * </ul>
 */
public final class HttpDnsServer {

    private static final int TTL_SECONDS = 600;

    private final HttpServer server;
    private final HttpsServer control;
    private final String controlToken;
    private final String dnsId;
    private final String dnsToken;
    private final Map<String, String[]> records;

    public HttpDnsServer(SSLContext sslContext, String controlToken, String dnsId, String dnsToken,
            Map<String, String[]> records) throws IOException {
        this.controlToken = controlToken;
        this.dnsId = dnsId;
        this.dnsToken = dnsToken;
        this.records = new HashMap<>(records);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d", this::handleQuery);
        server.start();
        control = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        control.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        control.createContext("/config", this::handleConfig);
        control.start();
    }

    /** host:port of the control service, the address to hand to setOverseaCloudIp. */
    public String address() {
        return "127.0.0.1:" + control.getAddress().getPort();
    }

    public void stop() {
        control.stop(0);
        server.stop(0);
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!controlToken.equals(decode(query.get("token")))) {
            send(exchange, 403, "bad token");
            return;
        }
        try {
            JSONObject config = new JSONObject().put("sip", "127.0.0.1:" + server.getAddress().getPort()).put("id", dnsId).put("proto", "http")
                    .put("enc", "aes").put("t", dnsToken).put("cert", "pass").put("v6", "0");
            send(exchange, 200, new JSONArray().put(config).toString());
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private void handleQuery(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!dnsId.equals(query.get("id"))) {
            send(exchange, 200, "403,unknown id");
            return;
        }
        // The client URL-encodes the Base64 text and the decryption URL-decodes it, so dn goes in raw.
        String domain = AesCipherUtils.decryptWithAes(query.get("dn"), dnsId, dnsToken);
        if (domain.isEmpty()) {
            send(exchange, 200, "400,bad dn");
            return;
        }
        boolean v6 = "aaaa".equals(query.get("type"));
        List<String> ips = new ArrayList<>();
        for (String ip : lookup(domain)) {
            if (ip.contains(":") == v6) {
                ips.add(ip);
            }
        }
        if (ips.isEmpty()) {
            send(exchange, 200, "404,no record");
            return;
        }
        String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        String answer = String.join(";", ips) + "," + TTL_SECONDS + "|" + clientIp;
        send(exchange, 200, "0," + AesCipherUtils.encryptWithAes(answer, dnsId, dnsToken));
    }

    private String[] lookup(String domain) {
        String[] ips = records.get(domain);
        if (ips != null) {
            return ips;
        }
        try {
            InetAddress[] found = InetAddress.getAllByName(domain);
            ips = new String[found.length];
            for (int i = 0; i < found.length; i++) {
                // Without a scope suffix such as "%lo".
                ips[i] = found[i].getHostAddress().replaceAll("%.*", "");
            }
            return ips;
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static String decode(String value) {
        try {
            return value == null ? "" : URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
