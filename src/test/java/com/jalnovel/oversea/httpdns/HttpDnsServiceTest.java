package com.jalnovel.oversea.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalnovel.oversea.httpdns.core.HttpDnsManager;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.networkchange.Jni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.CoreJni.class, NativeShadows.PlatformJni.class, NativeShadows.NetworkChangeJni.class},
        instrumentedPackages = {NativeShadows.CORE, NativeShadows.PLATFORM, NativeShadows.NETWORK_CHANGE})
public class HttpDnsServiceTest {
    private static final String ID = "7";
    private static final String TOKEN = "dns-token-0123456";

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /** The control service, over HTTPS with a certificate this device trusts. */
    private MockWebServer control;
    private SSLSocketFactory defaultFactory;
    private HttpDnsService service;

    @Before
    public void setUp() throws Exception {
        NativeShadows.reset();
        DnsCache.clearCache();
        // The receiver is registered once per process; each test's Application gets its own.
        Field receiver = HttpDnsManager.class.getDeclaredField("sReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);

        server = new MockWebServer();
        server.start(InetAddress.getLoopbackAddress(), 0);
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        control = new MockWebServer();
        control.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        control.start(InetAddress.getLoopbackAddress(), 0);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        service = new HttpDnsService();
        service.init(app, "openid-1", true, 1);
        service.setOverseaCloudIp("127.0.0.1:" + control.getPort(), "");
        service.setOverseaToken("ctl-token");
        service.setCloudCtlBackupOpen(true);
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        control.shutdown();
        server.shutdown();
    }

    private void enqueueServerList() {
        control.enqueue(new MockResponse().setBody("[{\"sip\":\"127.0.0.1:" + server.getPort() + "\",\"id\":\"" + ID
                + "\",\"proto\":\"http\",\"enc\":\"aes\",\"t\":\"" + TOKEN + "\",\"v6\":\"0\"}]"));
    }

    private void enqueueAnswer(String answer) {
        server.enqueue(new MockResponse().setBody("0," + AesCipherUtils.encryptWithAes(answer, ID, TOKEN)));
    }

    @Test
    public void initStoresSettingsAndListensForNetworkChanges() {
        assertTrue(service.getState());
        assertEquals("openid-1", ConfigManager.getOpenId());
        assertEquals(1000, ConfigManager.getTimeout());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void resolvesThroughTheServerListOfTheControlServiceThenFromCache() throws Exception {
        enqueueServerList();
        enqueueAnswer("10.0.0.7;10.0.0.8,600|127.0.0.1");

        String withCodes = service.getHostByNameRecursiveErrCode("openid-1", "login.game.example", 1);
        assertTrue(withCodes, withCodes.matches("10\\.0\\.0\\.7;0;\\d+_0_500_-1_\\d+_127\\.0\\.0\\.1:\\d+_3"));

        RecordedRequest list = control.takeRequest();
        assertEquals("https", list.getRequestUrl().scheme());
        assertEquals("/config", list.getRequestUrl().encodedPath());
        assertEquals("ctl-token", list.getRequestUrl().queryParameter("token"));
        assertEquals(app.getPackageName(), list.getRequestUrl().queryParameter("bundle"));
        HttpUrl query = server.takeRequest().getRequestUrl();
        assertEquals("/d", query.encodedPath());
        assertEquals(ID, query.queryParameter("id"));
        String rawDn = query.encodedQuery().replaceAll(".*dn=([^&]*).*", "$1");
        assertEquals("login.game.example", AesCipherUtils.decryptWithAes(rawDn, ID, TOKEN));

        assertEquals("10.0.0.7,10.0.0.8;0", service.getHostByNameForAll("openid-1", "login.game.example", 1));
        assertEquals(1, control.getRequestCount());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void savedServerListIsUsedWhenTheControlServiceFails() throws Exception {
        enqueueServerList();
        enqueueAnswer("10.0.0.7,600");
        service.getAddrByName("a.game.example");
        service.setOverseaToken("other-token");
        control.enqueue(new MockResponse().setResponseCode(403));
        enqueueAnswer("10.0.0.9,600");

        String withCodes = service.getHostByNameRecursiveErrCode("openid-1", "b.game.example", 1);
        assertTrue(withCodes, withCodes.startsWith("10.0.0.9;0;") && withCodes.endsWith("_5"));
    }

    @Test
    public void fallsBackToLocalDnsWhenTheServiceHasNoRecord() {
        enqueueServerList();
        server.enqueue(new MockResponse().setBody("404,no record"));
        server.enqueue(new MockResponse().setBody("404,no record"));
        server.enqueue(new MockResponse().setBody("404,no record"));

        String withCodes = service.getHostByNameForAllRecursiveErrCode("openid-1", "localhost", 1);
        // Only a valid answer replaces the empty one, so the server's code is not reported.
        assertTrue(withCodes, withCodes.startsWith("127.0.0.1;0;300_-1_500_-1_"));
        assertEquals(1, control.getRequestCount());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void timeoutKeepsTheSharedEmptyAnswerUntouched() throws Exception {
        enqueueServerList();
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("404,no record"));
        }
        NativeShadows.workerStackDelayMs = 1500;

        String withCodes = service.getHostByNameRecursiveErrCode("openid-1", "localhost", 1);
        assertTrue(withCodes, withCodes.startsWith("127.0.0.1;0;300_301_"));
        assertEquals("-1", DnsResponse.empty().statusCode);
        assertEquals("", DnsResponse.empty().statusMessage);
        // The late lookup ends against this server before it shuts down.
        for (int i = 0; i < 3; i++) {
            server.takeRequest(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void literalsEmptyDomainAndMissingOpenIdSkipTheLookup() {
        service.setCloudCtlBackupOpen(false);
        assertEquals("203.0.113.9;0", service.getAddrByName(" 203.0.113.9 "));
        assertEquals("0;2001:db8::1;500_-1_500_304_0_0_0",
                service.getHostByNameRecursiveErrCode("openid-1", "2001:db8::1", 1));
        assertEquals("0;0;500_302_500_302_0_0_0", service.getHostByNameForAllRecursiveErrCode("openid-1", " ", 1));
        assertEquals("0;0;-1", service.getHostByNameRecursiveErrCode("", "login.game.example", 1));
        assertEquals(0, control.getRequestCount() + server.getRequestCount());
    }

    @Test
    public void asyncResultReachesTheEngineBridge() throws Exception {
        enqueueServerList();
        enqueueAnswer("10.0.0.7,600");
        service.setBridge(42L);

        service.getAddrByNameAsync("login.game.example", "wifi");
        String expected = "42 OnHttpDnsResponse:10.0.0.7;0;login.game.example;wifi";
        for (int i = 0; i < 50 && !NativeShadows.engineMessages.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(NativeShadows.engineMessages.toString(), NativeShadows.engineMessages.contains(expected));
    }

    @Test
    public void networkChangeDropsTheCache() {
        enqueueServerList();
        enqueueAnswer("10.0.0.7,600");
        service.getAddrByName("login.game.example");
        assertNotNull(DnsCache.getIpv4Result("login.game.example", ""));
        Jni.initDnsNetworkChangeC2j();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DnsCache.getIpv4Result("login.game.example", ""));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DnsCache.getIpv4Result("login.game.example", ""));
        assertEquals(1, NativeShadows.nativeCacheClears);
    }

    @Test
    public void lookupIsReportedToTheReportModuleAndTheEngine() {
        enqueueServerList();
        enqueueAnswer("10.0.0.7,600|198.51.100.2");
        service.setBridge(42L);

        service.getAddrByName("login.game.example");
        assertEquals(2, NativeShadows.reports.size());
        String stat = NativeShadows.reports.get(0);
        assertTrue(stat, stat.startsWith("HDNSGetHostByName {"));
        assertTrue(stat, stat.contains("\"domain\":\"login.game.example\"") && stat.contains("\"clientIP\":\"198.51.100.2\"")
                && stat.contains("\"userID\":\"openid-1\"") && stat.contains("\"hdk_from\":\"3\""));
        assertTrue(NativeShadows.reports.get(1).contains("\"resultData\":\"10.0.0.7;0\""));
        assertTrue(NativeShadows.engineMessages.get(0).startsWith("42 OnHttpDnsReport:HDNSGetHostByName,{"));
    }
}
