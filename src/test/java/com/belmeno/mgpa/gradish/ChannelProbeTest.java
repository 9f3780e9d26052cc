package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ChannelProbeTest {
    /**
     * Stands in for the phone store's pre-load provider, which holds one finished package.
     */
    public static class StoreProvider extends ContentProvider {
        static String switchStatus = "0";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if ("switchStatus".equals(uri.getQueryParameter("query"))) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"switchStatus"});
                cursor.addRow(new Object[]{Integer.parseInt(switchStatus)});
                return cursor;
            }
            if ("support".equals(uri.getQueryParameter("query"))) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"support"});
                cursor.addRow(new Object[]{1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"md5", "fileUri", "state"});
            if ("9e107d9d372bb6826bd81d3542a419d6".equals(uri.getQueryParameter("md5"))) {
                cursor.addRow(new Object[]{"9E107D9D372BB6826BD81D3542A419D6", "content://store/files/obb1", 2});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            switchStatus = values.getAsString("switchStatus");
            return 1;
        }
    }

    @Test
    public void theVivoStoreSwitchIsSetAndReadThroughItsProvider() {
        ShadowBuild.setManufacturer("vivo");
        Robolectric.buildContentProvider(StoreProvider.class).create("com.vivo.game.idle.predownload");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.vivo.game";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = "com.vivo.game";
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putInt("SUPPORT_TGPA_DOWNLOAD", 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        assertEquals("{\"state\":true}", PreDownloadStatus.queryPreDownloadState("{\"action\":\"isSupport\"}"));
        assertEquals("{\"state\":false}", PreDownloadStatus.queryPreDownloadState("{\"action\":\"getState\"}"));
        assertEquals("{\"state\":true}", VivoPreDownloadHelper.dispatchCommand("{\"action\":\"setState\",\"state\":true}"));
        assertEquals("{\"state\":true}", PreDownloadStatus.queryPreDownloadState("{\"action\":\"getState\"}"));
        assertEquals("-1", PreDownloadStatus.queryPreDownloadState("{\"action\":\"other\"}"));
    }

    @Test
    public void aConfiguredFileFoundInTheStoreProviderIsReported() throws Exception {
        Robolectric.buildContentProvider(StoreProvider.class).create("com.xiaomi.gamecenter.preload");
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.start();
        Reporter.init("http://127.0.0.1:" + server.getPort(), true, "none");

        new ConfigParser().parse("{\"switch\":{\"predownFileCheck\":true},\"config\":{"
                + "\"eventReportConfig\":{\"allowed_report_keys\":[\"vmp_pre_download\"]},"
                + "\"probeConfig\":{\"files\":[{\"fileName\":\"obb1\",\"md5\":\"9e107d9d372bb6826bd81d3542a419d6\"},"
                + "{\"fileName\":\"obb2\",\"md5\":\"00000000000000000000000000000000\"}]}}}");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("vmp_pre_download", new JSONObject(request.getBody().readUtf8()).getString("event_name"));
        assertEquals(null, server.takeRequest(500, TimeUnit.MILLISECONDS));
        server.shutdown();
    }

    @Test
    public void theSupportReportIsSentOnlyOnceAfterAConclusiveCheck() throws Exception {
        Field checked = PreDownloadStatus.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.start();
        Reporter.init("http://127.0.0.1:" + server.getPort(), true, "none");
        new ConfigParser().parse("{\"config\":{\"eventReportConfig\":{\"allowed_report_keys\":[\"vmp_pre_download\"]}}}");

        PreDownloadStatus.reportPreDownloadSupport();
        PreDownloadStatus.reportPreDownloadSupport();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("vmp_pre_download", new JSONObject(request.getBody().readUtf8()).getString("event_name"));
        assertEquals(null, server.takeRequest(500, TimeUnit.MILLISECONDS));
        server.shutdown();
    }
}
