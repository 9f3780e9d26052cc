package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.foldscreen.FoldScreenCloudConfig;
import com.belmeno.mgpa.foldscreen.cloud.FoldScreenCloudData;
import com.belmeno.mgpa.function.GameAdaptionHelper;
import com.belmeno.mgpa.function.SharedConfig;
import com.belmeno.mgpa.report.Reporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupAndFoldTest {
    /**
     * A one-entry APK whose signing block holds the given id and value before the central
     * directory.
     */
    private static File apkWithValue(int id, String value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(new byte[]{1, 2, 3});
        zip.close();
        ByteBuffer apk = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = apk.capacity() - 22;
        int cd = apk.getInt(eocd + 16);
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        int pairs = 12 + v.length;
        ByteBuffer block = ByteBuffer.allocate(8 + pairs + 24).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(pairs + 24).putLong(4 + v.length).putInt(id).put(v).putLong(pairs + 24);
        block.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        apk.putInt(eocd + 16, cd + block.capacity());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "base.apk");
        FileOutputStream out = new FileOutputStream(file);
        out.write(apk.array(), 0, cd);
        out.write(block.array());
        out.write(apk.array(), cd, apk.capacity() - cd);
        out.close();
        return file;
    }

    @Test
    public void theStartupReportSendsTheValueStoredInTheOwnApk() throws Exception {
        File apk = apkWithValue(1868786530, "ab12cd");
        assertEquals("ab12cd", ShortcutSupport.readValue(apk, 1868786530));
        assertEquals(null, ShortcutSupport.readValue(apk, 1903261812));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.start();
        Reporter.init("http://127.0.0.1:" + server.getPort(), true, "none");

        StartupReporter.startReporting();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/stat_v2/log_report", request.getPath());
        assertEquals("vmp_wm_report", new JSONObject(request.getBody().readUtf8()).getString("event_name"));
        server.shutdown();
    }

    @Test
    public void foldAndAdaptionFlagsComeFromTheCloudConfig() {
        new ConfigParser().parse("{\"switch\":{\"foldScreenSupport\":true,\"gameAdaption\":true},\"config\":{"
                + "\"foldScreenCloudData\":{\"isFoldScreenDevice\":true,\"useWindowInfoTracker\":true},"
                + "\"gameAdaptionConfig\":{\"gameCode\":12}}}");

        assertTrue(SharedConfig.INSTANCE.isFoldScreenOpen());
        FoldScreenCloudData.INSTANCE.load();
        assertTrue(FoldScreenCloudData.INSTANCE.getFoldDeviceInCloud());
        assertTrue(FoldScreenCloudData.INSTANCE.getUseWindowInfoTracker());
        assertTrue(new FoldScreenCloudConfig().isFoldDeviceInCloud());
        assertTrue(GameAdaptionHelper.isFuncOpen());
        assertEquals(12, GameAdaptionHelper.getConfig().optInt("gameCode"));
    }
}
