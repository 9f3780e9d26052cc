package cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import com.tencent.hawk.bridge.CC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PerfSightReporterTest {

    @Before
    public void forgetTheReporterOfAnEarlierTest() {
        ReflectionHelpers.setStaticField(PerfSightReporter.class, "instance", null);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
    }

    private static void reportTo(Application app, MockWebServer server) {
        String url = server.url("/").toString();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PERFSIGHT.REPORT_URL", url.substring(0, url.length() - 1));
    }

    @Test
    public void theConfigReplyIsKeptForCloudControlAndItsCosTokenTaken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            server.enqueue(new MockResponse().setResponseCode(302)
                    .setHeader("Location", server.url("/apmApi/android/networking2").toString()));
            server.enqueue(new MockResponse().setBody("{\"strategyMap\":{\"APM_MODULE\":\"0\"},\"cosInfo\":{"
                    + "\"bucket\":\"apm-1250000000\",\"region\":\"ap-singapore\",\"domain\":\"cos.test\","
                    + "\"tmpSecretId\":\"AKID1\",\"tmpSecretKey\":\"secret\",\"sessionToken\":\"token\"}}"));
            reportTo(app, server);

            PerfSightReporter.init(app, "app 1", "user-1");
            PerfSightReporter.refresh();

            RecordedRequest first = server.takeRequest();
            assertEquals("POST /apmApi/android/networking HTTP/1.1", first.getRequestLine());
            assertEquals("app+1", first.getHeader("appId"));
            assertEquals(app.getPackageName(), first.getHeader("bundleId"));
            assertEquals("3.0.90", first.getHeader("appVersion"));
            assertEquals("/apmApi/android/networking2", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        }
        assertFalse(CC.checkHawkEnabled(app, "app 1", "3.0", "channel"));
        assertTrue(ShadowLog.getLogsForTag("HawkLogger").stream().anyMatch(l -> l.msg.contains(
                "bucket:[apm-1250000000]\nregion:[ap-singapore]\ndomain:[cos.test]\ntmpSecretId:[AKID1]\ntmpSecretKey:[***]")));
    }

    @Test
    public void aConfigReplyWithNullValuesNeitherBreaksRefreshNorTheCloudControlReadOfItsStoredCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            server.enqueue(new MockResponse().setBody("{\"strategyMap\":{\"APM_MODULE\":\"1\",\"APM_QCC\":null},"
                    + "\"cosInfo\":{\"bucket\":\"apm-1250000000\",\"sessionToken\":null}}"));
            reportTo(app, server);

            PerfSightReporter.init(app, "app 1", "user-1");
            PerfSightReporter.refresh();

            assertEquals("/apmApi/android/networking", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        }
        assertTrue(CC.checkHawkEnabled(app, "app 1", "3.0", "channel"));
    }
}
