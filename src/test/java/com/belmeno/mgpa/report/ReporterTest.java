package com.belmeno.mgpa.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.report.entity.EventReportConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private MockWebServer server;
    private final HashMap<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        Reporter.init("http://127.0.0.1:" + server.getPort(), true, "none");
        data.put("open_id", "u1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aSyncReportPostsTheEncryptedEventAndSucceedsOnRetZero() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.enqueue(new MockResponse().setBody("{\"ret\":3}"));

        assertTrue(Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, data, Reporter.REPORT_TYPE_MGPA));
        assertFalse(Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, data, Reporter.REPORT_TYPE_MGPA));

        RecordedRequest request = server.takeRequest();
        assertEquals("/stat_v2/log_report", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("vmp_wm_report", body.getString("event_name"));
        // a 1024-bit RSA block and AES-CBC blocks of the data
        assertEquals(128, Base64.decode(body.getString("encrypted_key"), Base64.NO_WRAP).length);
        assertEquals(0, Base64.decode(body.getString("encrypted_data"), Base64.NO_WRAP).length % 16);
        assertFalse(body.toString().contains("open_id"));
    }

    @Test
    public void eventsGoOutOnlyWhenTheConfigAllowsThemOnTheMgpaChannel() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        Reporter.setReportEventConfig(new EventReportConfig(new JSONObject(
                "{\"sampling_event_report\":true,\"allowed_report_keys\":[\"vmp_fps\",\"vmp_vendor_data\"],\"key_map_engine\":[\"2\",\"1\"]}")));

        Reporter.report(BeaconEvent.VMP_SCENE_SWITCH, data);
        Reporter.report(BeaconEvent.VMP_FPS, data);
        Reporter.report(BeaconEvent.VMP_VENDOR_DATA, data);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/stat/log_report", request.getPath());
        assertEquals("vmp_vendor_data", new JSONObject(request.getBody().readUtf8()).getString("event_name"));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
