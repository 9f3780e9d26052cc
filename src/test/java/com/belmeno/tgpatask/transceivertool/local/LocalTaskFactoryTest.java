package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.belmeno.tgpatask.TgpaServer;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.TransceiverManagerTest;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The game's local-task API, as TransceiverManager.localTaskApi hands it to LocalTaskFactory. */
@RunWith(RobolectricTestRunner.class)
public class LocalTaskFactoryTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    private final VmpCallback callback = content -> callbacks.add(content) ? 0 : -1;
    private TgpaServer server;

    @Before
    public void setUp() throws Exception {
        server = TransceiverManagerTest.initManager(false);
        manager.registerCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        manager.registerCallback(null);
        server.server.shutdown();
    }

    private JSONObject run(String type, String cmd, String action, String param) throws Exception {
        manager.localTaskApi("{\"type\":\"" + type + "\",\"cmd\":\"" + cmd + "\",\"name\":\"game\",\"action\":\"" + action
                + "\",\"param\":" + param + "}", callback);
        return next();
    }

    private JSONObject next() throws Exception {
        String content = callbacks.poll(20, TimeUnit.SECONDS);
        assertTrue("no callback", content != null);
        JSONObject api = new JSONObject(content).get("localTaskApi") instanceof JSONObject
                ? new JSONObject(content).getJSONObject("localTaskApi")
                : new JSONObject(new JSONObject(content).getString("localTaskApi"));
        return api;
    }

    @Test
    public void customPipePostsParamsAndReturnsReply() throws Exception {
        server.reply("/enq/custompipe", "{\"answer\":42}");
        JSONObject api = run("task", "custompipe", "start", "{\"cmdId\":\"0x10\",\"level\":\"3\"}");

        assertEquals(0, api.getInt("code"));
        assertEquals("{\"answer\":42}", api.getJSONObject("data").getString("result"));
        JSONObject body = new JSONObject(server.awaitRequest("/enq/custompipe").getBody().readUtf8());
        assertEquals("3", body.getString("level"));
        assertEquals("device-1", body.getString("openid"));
    }

    @Test
    public void localDnsLooksUpRandomNameInProbeZone() throws Exception {
        server.reply("/enq/probe_redis", "192.168.1.1");
        JSONObject api = run("task", "dns", "start", "{}");

        assertEquals("192.168.1.1", api.getJSONObject("data").getString("result"));
        String query = server.awaitRequest("/enq/probe_redis").getRequestUrl().queryParameter("domain");
        assertTrue(new String(Base64.decode(query, Base64.NO_WRAP)).endsWith(".localhost"));
    }

    @Test
    public void udpDetectAndMonitorMeasureEchoes() throws Exception {
        final DatagramSocket echo = new DatagramSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                    echo.receive(packet);
                    Thread.sleep(5);
                    echo.send(packet);
                }
            } catch (Exception ignored) {
            }
        }).start();
        String param = "{\"host\":\"127.0.0.1\",\"port\":\"" + echo.getLocalPort() + "\",\"count\":\"2\",\"content\":\"hi\"}";

        assertEquals("2", run("task", "udp", "start", param).getJSONObject("data").getString("rece_pkg"));
        assertEquals("2", run("monitor", "udp", "start", param).getJSONObject("data").getString("rece_pkg"));
        manager.localTaskApi("{\"type\":\"monitor\",\"cmd\":\"udp\",\"name\":\"game\",\"action\":\"stop\",\"param\":{}}", null);
        echo.close();
    }

    @Test
    public void qosStartsOnMobile4GAndStopCancelsIt() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        server.reply("/enq/startQos", "{\"code\":0,\"data\":{\"uuid\":\"q-1\",\"tag\":\"t\",\"monitorDuration\":10,\"qosDuration\":600,"
                + "\"monitorFreq\":1000,\"isOpenPingMonitor\":false,\"referIp\":[],\"qosIpInstanceIdMap\":{\"127.0.0.1\":\"inst-1\"}}}");
        server.reply("/enq/stopQos", "{\"code\":0}");

        manager.localTaskApi("{\"type\":\"task\",\"cmd\":\"qos\",\"name\":\"game\",\"action\":\"start\",\"param\":{\"ip\":\"127.0.0.1\",\"duration\":\"600\"}}");
        JSONObject started = next();
        assertEquals("q-1", started.getJSONObject("data").getString("qosUuid"));
        assertTrue(started.getJSONObject("data").getBoolean("qosState"));
        assertTrue(QosService.getInstance().isQosByIp("127.0.0.1"));

        manager.localTaskApi("{\"type\":\"task\",\"cmd\":\"qos\",\"name\":\"game\",\"action\":\"stop\",\"param\":{\"ip\":\"127.0.0.1\"}}");
        assertFalse(next().getJSONObject("data").getBoolean("qosState"));
        RecordedRequest stop = server.awaitRequest("/enq/stopQos");
        assertEquals("inst-1", new JSONObject(stop.getBody().readUtf8()).getJSONArray("instanceId").getString(0));

        // a start that the server refuses is no success
        server.reply("/enq/startQos", "{\"code\":1}");
        manager.localTaskApi("{\"type\":\"task\",\"cmd\":\"qos\",\"name\":\"game\",\"action\":\"start\",\"param\":{\"ip\":\"127.0.0.1\",\"duration\":\"600\"}}");
        assertEquals(ErrorCode.ERROR_HTTP_RESP_ERROR.getKeyStr(), next().getString("code"));
    }

    @Test
    public void tapdTemplateQueryIsSentEncrypted() throws Exception {
        server.reply("/task/query_tapd_template", "{\"code\":\"0\",\"data\":\"[{\\\"id\\\":1}]\"}");
        JSONObject api = run("task", "tapdtemp", "start", "{\"testerName\":\"alice\"}");

        assertEquals("0", api.getString("code"));
        assertEquals(1, api.getJSONArray("param").getJSONObject(0).getInt("id"));
        String body = server.awaitRequest("/task/query_tapd_template").getBody().readUtf8();
        assertTrue(new JSONObject(body).has("encrypted_key"));
        assertFalse(body.contains("alice"));
    }

    @Test
    public void tapdQueriesReportFailuresToGame() throws Exception {
        // no template reply at all; an option reply that says success but carries no options
        server.reply("/task/query_tapd_option", "{\"code\":0}");

        assertEquals("-1", run("task", "tapdtemp", "start", "{\"testerName\":\"alice\"}").getString("code"));
        assertEquals("-1", run("task", "tapdoption", "start", "{}").getString("code"));
    }

    @Test
    public void logUploadTakesGrantFromServer() throws Exception {
        File log = new File(FileUtil.getExFileDir(RuntimeEnvironment.getApplication()), "logs/local.log");
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("local log");
        }
        server.reply("/enq/getfiletoken", "{\"code\":0,\"data\":{\"url\":\"" + server.host() + "/cos\",\"authCode\":\"grant-1\","
                + "\"authCodes\":\";;grant-1\",\"destName\":\"local.zip\"}}");
        server.reply("/cos/", "");
        JSONObject api = run("task", "log", "start", "{\"logPath\":\"logs/local.log\"}");

        assertEquals(0, api.getInt("code"));
        assertEquals("grant-1", server.awaitRequest("/cos/local.zip").getHeader("Authorization"));
    }

    @Test
    public void dispatchFailuresReachGame() throws Exception {
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), run("other", "dns", "start", "{}").getInt("code"));
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), run("task", "icmp", "start", "{\"host\":\"127.0.0.1\"}").getInt("code"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), run("task", "custompipe", "start", "{}").getInt("code"));
    }

    @Test
    public void ipInfoQueryReturnsServerResultWithoutIp() throws Exception {
        server.reply("/enq/custompipe", "{\"message\":\"success\",\"ip\":\"127.0.0.1\",\"isp\":\"loopback\"}");
        new IpInfoQuery().queryIpOperatorAndAttribution("127.0.0.1", callback);

        JSONObject result = new JSONObject(callbacks.poll(20, TimeUnit.SECONDS));
        assertEquals(0, result.getInt("code"));
        assertEquals("loopback", result.getString("isp"));
        assertFalse(result.has("ip"));
        assertEquals("127.0.0.1", new JSONObject(server.awaitRequest("/enq/custompipe").getBody().readUtf8()).getString("cip"));
    }
}
