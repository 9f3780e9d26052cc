package com.belmeno.mgpa.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.CloudConfigDownloader;
import com.belmeno.mgpa.gradish.ConfigParser;
import com.belmeno.mgpa.toolkit.constant.CallbackKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadProxyTest {
    @Test
    public void newTasksAreFetchedAndDownloadedWithProgressToTheGame() throws Exception {
        final byte[] pack = "game resource pack v2".getBytes(StandardCharsets.UTF_8);
        final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pack)));
        final MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/predownload/tasks")) {
                    return new MockResponse().setBody("{\"tasks\":[{\"id\":\"7\",\"url\":\"" + server.url("/files/res.pak")
                            + "\",\"fileName\":\"res.pak\",\"md5\":\"" + md5 + "\",\"size\":" + pack.length + "}]}");
                }
                return new MockResponse().setBody(new okio.Buffer().write(pack));
            }
        });
        server.start();
        CloudConfigDownloader.setServerUrl("http://127.0.0.1:" + server.getPort());
        new ConfigParser().parse("{\"switch\":{\"registerCallback\":true},\"config\":{\"bgPreDownloadConfig\":{\"notifyEnabled\":true}}}");
        final List<String> heard = new CopyOnWriteArrayList<>();
        CallbackDispatcher.getInstance().registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                heard.add(key + ":" + value);
            }
        });
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pd");
        BgPreDownloadProxy proxy = BgPreDownloadProxy.getInstance();
        proxy.init(false, "sdk", dir.getPath());
        proxy.setCallbackImpl();

        proxy.updateBgPreDownloadNewTask();
        for (int i = 0; i < 100 && !heard.contains("-75:99"); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 100 && !proxy.isTasksAllFinish(); i++) {
            Thread.sleep(50);
        }

        assertTrue(proxy.isTasksAllFinish());
        assertEquals(pack.length, new File(dir, "res.pak").length());
        assertTrue(heard.toString(), heard.contains("-75:99"));
        assertTrue(heard.toString(), heard.contains("-75:100"));
        for (int i = 0; i < 100 && !heard.toString().contains(CallbackKey.VACANT_DOWNLOAD.getKey() + ":{\"tasks\""); i++) {
            Thread.sleep(50);
        }
        assertTrue(heard.toString(), heard.toString().contains(CallbackKey.VACANT_DOWNLOAD.getKey() + ":{\"tasks\""));
        assertFalse(proxy.getBgPreDownloadFromCache().isEmpty());
        CallbackDispatcher.getInstance().registerCallback(null);
        CloudConfigDownloader.setServerUrl(null);
        server.shutdown();
    }
}
