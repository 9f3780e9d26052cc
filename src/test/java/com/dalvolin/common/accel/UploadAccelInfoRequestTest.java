package com.dalvolin.common.accel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalvolin.common.endpoint.ServerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload goes over HTTPS to the server that ServerConfig names: a stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UploadAccelInfoRequestTest {
    private final MockWebServer server = new MockWebServer();
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        ServerConfig.getInstance().update(null, new ServerInfo.ServerEndpoint[]{new ServerInfo.ServerEndpoint("127.0.0.1", server.getPort())});
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        ServerConfig.getInstance().update(null, null);
        server.shutdown();
    }

    private static void upload(String body) {
        UploadAccelInfoRequest.upload(new HttpTask.DefaultEndpoint("android", "accel", null, null),
                new HttpTask.Credentials("u1", "access-1", "refresh-1"), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadPostsTheInfoWithTheCredentials() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        upload("{\"game\":\"g1\"}");

        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/v1/android/users/u1/gameAccel", request.getPath());
        assertEquals("Bearer access-1", request.getHeader("Authorization"));
        assertEquals("u1", request.getHeader("userId"));
        assertEquals("refresh-1", request.getHeader("accessToken"));
        assertEquals("{\"game\":\"g1\"}", request.getBody().readUtf8());
    }

    @Test
    public void anAnswerOf500IsTriedAgain() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{}"));
        upload("{}");

        assertNotNull(server.takeRequest(20, TimeUnit.SECONDS));
        assertNotNull(server.takeRequest(20, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
    }
}
