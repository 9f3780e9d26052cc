package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.mgpa.gradish.TransceiverTool;
import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import enq.EnqServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the game that carries the network-diagnosis library. The game reaches the library through
 * its SDK's com.belmeno.mgpa.gradish.TransceiverTool: initWithConfig, applyTaskConfig,
 * registerCallback, startTransceiver, callLocalTaskApiWithCallback, callLocalTaskApi and
 * callLocalTaskTapd. The server is the EnqServer stand-in on 127.0.0.1.
 * Run: mvn -q test -Dtest='examples.TgpataskExample'
 */
@RunWith(RobolectricTestRunner.class)
public class TgpataskExample {
    private static ITransceiverCallback callback(String name) {
        return content -> {
            System.out.println("  [" + name + " callback] " + content);
            return 0;
        };
    }

    @Test
    public void run() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        EnqServer server = new EnqServer(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext());
        // Route probes stay on this machine.
        ConfigConsts.PROBE_HOST_V4 = "127.0.0.1";
        ConfigConsts.PROBE_HOST_V6 = "[::1]";

        Application app = RuntimeEnvironment.getApplication();
        File log = new File(FileUtil.getExFileDir(app), "logs/game.log");
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("match 1 started\nmatch 1 ended\n");
        }
        byte[] file = new byte[1000];
        Arrays.fill(file, (byte) 'x');
        server.setFile(file);
        server.setTasks(new JSONArray()
                .put(task(1, "ping", new JSONObject().put("host", "127.0.0.1").put("count", "3").put("duration", "5")))
                .put(task(2, "tracert", new JSONObject().put("host", "127.0.0.1").put("maxHops", "3")))
                .put(task(3, "boce", new JSONObject().put("method", "TCP").put("host", "127.0.0.1")
                        .put("port", server.host().split(":")[1]).put("count", "2").put("v4v6", "v4")))
                .put(task(4, "httpboce", new JSONObject().put("method", "get").put("url", "https://" + server.host() + "/file")
                        .put("md5", CosSigUtil.md5(Arrays.copyOf(file, 100))).put("rangeStart", "0").put("rangeEnd", "99").put("headInfo", "{}")))
                .put(task(5, "log", new JSONObject().put("logPath", "logs/game.log").put("authCode", "grant-5")
                        .put("authCodes", ";;grant-5").put("url", server.host() + "/cos").put("destName", "game-log.zip")))
                .put(task(6, "signal", new JSONObject().put("signal", "hello from the cloud"))));

        System.out.println("library version: " + ConfigConsts.class.getField("VERSION").get(null));
        TransceiverTool tool = TransceiverTool.getInstance();
        tool.initWithConfig("device-42", "xid-42", "secret-42", app,
                "{\"host\":\"https://" + server.host() + "\",\"ldns\":true,\"ldnsDomain\":\"localhost\"}");
        tool.registerCallback(callback("game"));
        tool.applyTaskConfig("{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
                + "\"transceiverSignalpipe\":true,\"transceiverLocalTask\":true,\"transceiverQos\":true},\"config\":{"
                + "\"taskTaskConfig\":{\"func\":[\"ping\",\"tracert\",\"boce\",\"httpboce\",\"log\",\"signal\"]},"
                + "\"taskLocalTaskConfig\":{\"func\":[\"dns\",\"custompipe\",\"icmp\",\"qos\",\"log\"]},\"qos\":{\"qosType\":\"cmcc4G\"}}}}");

        System.out.println("== cloud tasks (start)");
        tool.startTransceiver();
        awaitReports(server, new HashSet<>(Arrays.asList("autoinit", "dns", "ping", "tracert", "boce", "httpboce", "log", "signal")));
        System.out.println("  uploads stored by the server: " + server.uploads);

        System.out.println("== local tasks (callLocalTaskApiWithCallback, callLocalTaskTapd)");
        tool.callLocalTaskApiWithCallback(localTask("custompipe", "start", "{\"cmdId\":\"0x10\",\"score\":\"99\"}"), callback("custompipe"));
        tool.callLocalTaskApiWithCallback(localTask("dns", "start", "{}"), callback("dns"));
        tool.callLocalTaskApiWithCallback(localTask("log", "start", "{\"logPath\":\"logs/game.log\"}"), callback("log"));
        tool.callLocalTaskApiWithCallback(localTask("icmp", "start", "{\"host\":\"127.0.0.1\"}"), callback("icmp"));
        tool.callLocalTaskTapd(localTask("tapdtemp", "start", "{\"testerName\":\"tester\"}"));
        Thread.sleep(6000);

        System.out.println("== QoS on 4G (replies reach the registered callback)");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        tool.callLocalTaskApi(localTask("qos", "start", "{\"ip\":\"127.0.0.1\",\"duration\":\"600\"}"));
        Thread.sleep(3000);
        tool.callLocalTaskApi(localTask("qos", "stop", "{\"ip\":\"127.0.0.1\"}"));
        Thread.sleep(3000);

        tool.stopTransceiver();
        server.stop();
    }

    private static JSONObject task(long id, String name, JSONObject msg) throws Exception {
        return new JSONObject().put("taskID", id).put("name", name).put("msg", msg.put("type", "1"));
    }

    private static String localTask(String cmd, String action, String param) {
        return "{\"type\":\"task\",\"cmd\":\"" + cmd + "\",\"name\":\"example\",\"action\":\"" + action + "\",\"param\":" + param + "}";
    }

    private static void awaitReports(EnqServer server, Set<String> events) throws Exception {
        int seen = 0;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !events.isEmpty(); ) {
            synchronized (server.reports) {
                for (; seen < server.reports.size(); seen++) {
                    JSONObject report = server.reports.get(seen);
                    String event = report.optString("event");
                    events.remove(event);
                    System.out.println("  [report " + event + "] " + summary(report));
                }
            }
            Thread.sleep(200);
        }
    }

    private static String summary(JSONObject report) throws Exception {
        String[] keys = {"event_code", "task_num", "task_list", "server_addr", "send_pkg", "rece_pkg", "avg_rtt",
                "pkg_loss_rate", "trace_info", "connect_time", "dst_httpcode", "dst_md5", "src_md5", "filesize",
                "server_path", "signal_name", "signal_result", "cmd", "executeCode", "executeResult"};
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (report.has(key)) {
                out.put(key, report.get(key));
            }
        }
        return out.toString();
    }
}
