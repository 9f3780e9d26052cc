package com.belmeno.tgpatask;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * The library's server for tests: HTTPS on 127.0.0.1, answering by path prefix; reports
 * (task/report_data) and other requests are collected. Also points the route probes at loopback.
 */
public class TgpaServer {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    public final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    public final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    public TgpaServer() throws Exception {
        ConfigConsts.PROBE_HOST_V4 = "127.0.0.1";
        ConfigConsts.PROBE_HOST_V6 = "[::1]";
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                try {
                    if (path.startsWith("/task/report_data")) {
                        reports.add(new JSONObject(request.getBody().readUtf8()));
                        return new MockResponse().setBody("{\"code\":0}");
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
                requests.add(request);
                for (Map.Entry<String, MockResponse> entry : replies.entrySet()) {
                    if (path.startsWith(entry.getKey())) {
                        return entry.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String host() {
        return "127.0.0.1:" + server.getPort();
    }

    public void reply(String path, String body) {
        replies.put(path, new MockResponse().setBody(body));
    }

    public JSONObject awaitReport(String event) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        JSONObject report;
        while ((report = reports.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.equals(report.optString("event"))) {
                return report;
            }
        }
        throw new AssertionError("no report " + event);
    }

    public RecordedRequest awaitRequest(String path) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        RecordedRequest request;
        while ((request = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request " + path);
    }
}
