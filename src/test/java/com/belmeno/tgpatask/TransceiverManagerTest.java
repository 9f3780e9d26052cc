package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud tasks: queried from the server by start(), run by the queue, reported. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    public static final String CONTROL_CONFIG = "{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
            + "\"transceiverSignalpipe\":true,\"transceiverLocalTask\":true,\"transceiverLocalMonitor\":true,\"transceiverQos\":true},"
            + "\"config\":{\"taskTaskConfig\":{\"func\":[\"ping\",\"tracert\",\"boce\",\"httpboce\",\"log\",\"signal\"]},"
            + "\"taskLocalTaskConfig\":{\"func\":[\"dns\",\"custompipe\",\"udp\",\"qos\",\"log\"]},"
            + "\"taskLocalMonitorConfig\":{\"func\":[\"udp\"]},\"qos\":{\"qosType\":\"cmcc4G\"}}}}";

    private final TransceiverManager manager = TransceiverManager.getInstance();
    private TgpaServer server;

    public static TgpaServer initManager(boolean ldns) throws Exception {
        TgpaServer server = new TgpaServer();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.stop();
        manager.lastQueryTaskCloudTime = 0;
        manager.initBase("device-1", "xid-1", "secret-1", RuntimeEnvironment.getApplication(),
                "{\"host\":\"https://" + server.host() + "\",\"ldns\":" + ldns + ",\"ldnsDomain\":\"localhost\"}");
        manager.setTaskConfig(CONTROL_CONFIG);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = initManager(false);
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        server.server.shutdown();
    }

    private void serveTasks(String... tasks) {
        server.reply("/enq/probe_server", "{\"code\":0,\"message\":\"ok\",\"ip\":\"10.0.0.8\",\"task\":["
                + String.join(",", tasks) + "]}");
        manager.start();
    }

    private static String task(long id, String name, String msg) {
        return "{\"taskID\":" + id + ",\"name\":\"" + name + "\",\"msg\":" + msg + "}";
    }

    @Test
    public void startQueriesCloudTasksAndReportsPing() throws Exception {
        serveTasks(task(7, "ping", "{\"type\":\"1\",\"host\":\"127.0.0.1\",\"count\":\"2\",\"duration\":\"3\"}"));

        JSONObject init = server.awaitReport("autoinit");
        assertEquals("1", init.getString("task_num"));
        assertEquals(",7", init.getString("task_list"));
        assertEquals("device-1", new JSONObject(server.awaitRequest("/enq/probe_server").getBody().readUtf8()).getString("openid"));
        JSONObject ping = server.awaitReport("ping");
        assertEquals("0", ping.getString("event_code"));
        assertEquals("2.0", ping.getString("send_pkg"));
        assertEquals("2.0", ping.getString("rece_pkg"));
        assertEquals("0.0", ping.getString("pkg_loss_rate"));
        assertEquals("10.0.0.8", manager.localIp4);
    }

    @Test
    public void ldnsProbeAsksServerForResolverOfRandomName() throws Exception {
        server = initManager(true);
        manager.randomUrl = null;
        manager.localDns4 = "";
        server.reply("/enq/probe_redis", "192.168.1.1");
        serveTasks();

        server.awaitReport("dns");
        assertEquals("192.168.1.1", manager.localDns4);
        String query = server.awaitRequest("/enq/probe_redis").getRequestUrl().queryParameter("domain");
        assertTrue(new String(Base64.decode(query, Base64.NO_WRAP)).endsWith(".localhost"));
    }

    @Test
    public void tracertReachesLoopbackInFirstHop() throws Exception {
        serveTasks(task(8, "tracert", "{\"type\":\"1\",\"host\":\"127.0.0.1\",\"maxHops\":\"1\",\"count\":\"1\"}"));

        assertTrue(server.awaitReport("tracert").getString("trace_info").startsWith("1 127.0.0.1 "));
    }

    @Test
    public void tcpEchoCountsRepliesAndRefusedConnectFails() throws Exception {
        final ServerSocket echo = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = echo.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[64];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception ignored) {
            }
        }).start();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        serveTasks(task(1, "boce", "{\"type\":\"1\",\"method\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":\"" + echo.getLocalPort() + "\",\"count\":\"2\",\"v4v6\":\"v4\"}"),
                task(2, "boce", "{\"type\":\"1\",\"method\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":\"" + closed.getLocalPort() + "\",\"count\":\"2\",\"v4v6\":\"v4\"}"));

        JSONObject ok = server.awaitReport("boce");
        assertEquals("2", ok.getString("rece_pkg"));
        assertEquals("0", ok.getString("event_code"));
        JSONObject refused = server.awaitReport("boce");
        assertEquals("-1", refused.getString("connect_time"));
        assertEquals("-1", refused.getString("event_code"));
        echo.close();
    }

    @Test
    public void udpEchoCountsReplies() throws Exception {
        final DatagramSocket echo = new DatagramSocket(0);
        new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                    echo.receive(packet);
                    echo.send(packet);
                }
            } catch (Exception ignored) {
            }
        }).start();
        serveTasks(task(3, "boce", "{\"type\":\"1\",\"method\":\"UDP\",\"host\":\"127.0.0.1\",\"port\":\"" + echo.getLocalPort() + "\",\"count\":\"2\",\"v4v6\":\"v4\"}"));

        assertEquals("2", server.awaitReport("boce").getString("rece_pkg"));
        echo.close();
    }

    @Test
    public void httpRangeDownloadReportsMd5OfPartAndFailedPost() throws Exception {
        // the part arrives in pieces, as over a slow link
        server.replies.put("/file", new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 0-9/100").setBody("0123456789").throttleBody(4, 50, TimeUnit.MILLISECONDS));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String md5 = CosSigUtil.md5("0123456789".getBytes());
        serveTasks(task(4, "httpboce", "{\"type\":\"1\",\"method\":\"get\",\"md5\":\"" + md5
                + "\",\"url\":\"https://" + server.host() + "/file\",\"rangeStart\":\"0\",\"rangeEnd\":\"9\",\"headInfo\":\"{}\"}"),
                task(11, "httpboce", "{\"type\":\"1\",\"method\":\"post\",\"md5\":\"" + md5 + "\",\"url\":\"https://127.0.0.1:"
                + closed.getLocalPort() + "/file\",\"rangeStart\":\"0\",\"rangeEnd\":\"9\",\"headInfo\":\"{}\"}"));

        JSONObject report = server.awaitReport("httpboce");
        assertEquals("206", report.getString("dst_httpcode"));
        assertEquals(report.getString("src_md5"), report.getString("dst_md5"));
        assertEquals("bytes=0-9", server.awaitRequest("/file").getHeader("Range"));
        assertEquals("301", server.awaitReport("httpboce").getString("event_code"));
    }

    private File writeLog(String name) throws Exception {
        File file = new File(FileUtil.getExFileDir(RuntimeEnvironment.getApplication()), "logs/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("log line of " + name);
        }
        return file;
    }

    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void logTaskZipsFileAndUploadsIt() throws Exception {
        writeLog("game.log");
        server.reply("/cos/", "");
        serveTasks(task(5, "log", "{\"type\":\"1\",\"logPath\":\"logs/game.log\",\"authCode\":\"auth-1\",\"authCodes\":\";;auth-1\","
                + "\"url\":\"" + server.host() + "/cos\",\"destName\":\"game.zip\"}"));

        RecordedRequest upload = server.awaitRequest("/cos/game.zip");
        assertEquals("PUT", upload.getMethod());
        assertEquals("auth-1", upload.getHeader("Authorization"));
        assertEquals(List.of("game.log"), zipEntries(upload.getBody().readByteArray()));
        assertEquals("0", server.awaitReport("log").getString("event_code"));
    }

    @Test
    public void logTaskUploadsNewestFilesOfDirectoryOrPattern() throws Exception {
        // 32 files of two modification times, and a pattern whose first-listed match is the oldest
        for (int i = 0; i < 32; i++) {
            writeLog("many/" + i + ".log");
        }
        File[] many = new File(FileUtil.getExFileDir(RuntimeEnvironment.getApplication()), "logs/many").listFiles();
        for (int i = 0; i < many.length; i++) {
            many[i].setLastModified(1_600_000_000_000L + i % 2 * 1000);
        }
        writeLog("pat/a.log");
        File[] listed = writeLog("pat/b.log").getParentFile().listFiles();
        listed[0].setLastModified(1_600_000_000_000L);
        listed[1].setLastModified(1_700_000_000_000L);
        server.reply("/cos/", "");
        String upload = ",\"authCode\":\"auth-1\",\"authCodes\":\";;auth-1\",\"maxFileNum\":\"1\",\"url\":\"" + server.host() + "/cos\"";
        serveTasks(task(12, "log", "{\"type\":\"1\",\"logPath\":\"logs/many\",\"destName\":\"many\"" + upload + "}"),
                task(13, "log", "{\"type\":\"1\",\"logPath\":\"logs/pat/.*\\\\.log\",\"destName\":\"pat\"" + upload + "}"));

        assertEquals(1, zipEntries(server.awaitRequest("/cos/many_1").getBody().readByteArray()).size());
        assertEquals(List.of(listed[1].getName()), zipEntries(server.awaitRequest("/cos/pat_1").getBody().readByteArray()));
    }

    @Test
    public void logV2UploadsRecentFilesWhenNoTimesAreGiven() throws Exception {
        writeLog("a.log");
        server.reply("/cos/", "");
        serveTasks(task(6, "log_v2", "{\"type\":\"1\",\"logPath\":\"logs\",\"authCodes\":\";;auth-2\","
                + "\"url\":\"" + server.host() + "/cos\",\"destName\":\"v2\"}"));

        RecordedRequest upload = server.awaitRequest("/cos/v2_1");
        assertTrue(zipEntries(upload.getBody().readByteArray()).contains("a.log"));
    }

    @Test
    public void signalReachesGameCallbackAndSwitchesDebugLog() throws Exception {
        final List<String> received = new ArrayList<>();
        manager.registerCallback(content -> {
            received.add(content);
            return 5;
        });
        serveTasks(task(9, "signal", "{\"type\":\"1\",\"signal\":\"hello\"}"),
                task(10, "signal", "{\"type\":\"1\",\"signal\":\"D00QPGxYAdSXy67zRwv\"}"));

        assertEquals("5", server.awaitReport("signal").getString("signal_result"));
        assertEquals("hello", new JSONObject(received.get(0)).getString("signalpipe"));
        server.awaitReport("signal");
        assertTrue(new File(FileUtil.getExFileDir(RuntimeEnvironment.getApplication()), "ENQSDK/vmpdebug.log").isFile());
        manager.registerCallback(null);
    }
}
