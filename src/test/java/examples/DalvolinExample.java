package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dalvolin.common.accel.AccelData;
import com.dalvolin.common.accel.DataProvideStrategies;
import com.dalvolin.common.accel.Downloader;
import com.dalvolin.common.accel.HttpTask;
import com.dalvolin.common.accel.InstalledAppScanner;
import com.dalvolin.common.accel.MetaDataProvider;
import com.dalvolin.common.accel.ServerInfo;
import com.dalvolin.common.accel.UploadAccelInfoRequest;
import com.dalvolin.common.endpoint.ServerConfig;
import com.dalvolin.common.util.AppLauncher;
import com.evrivel.ue4.ObbPreparationManager;
import com.google.android.gms.tasks.Task;
import com.obvaza.ano.AnoSdkTrustComp.overseas.IntegrityRequest;
import com.obvaza.ano.AnoSdkTrustComp.overseas.IntegrityService;
import com.obvaza.ano.AnoSdkTrustComp.overseas.IntegrityServiceTest;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's part for the acceleration, integrity, OBB and ad parts: calls their entries
 * and prints what they give. The acceleration server and the integrity service are stand-ins on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DalvolinExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Upload game-acceleration info to the acceleration server: a stand-in on 127.0.0.1.
        MockWebServer server = new MockWebServer();
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("{\"result\":0}"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        ServerConfig.getInstance().update(null, new ServerInfo.ServerEndpoint[]{new ServerInfo.ServerEndpoint("127.0.0.1", server.getPort())});
        UploadAccelInfoRequest.upload(new HttpTask.DefaultEndpoint("android", "accel", null, null),
                new HttpTask.Credentials("user-7", "access-token", "refresh-token"),
                "{\"game\":\"com.example.game\",\"accelSeconds\":1800}".getBytes(StandardCharsets.UTF_8));
        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        System.out.println("Upload: " + upload.getRequestLine() + " " + upload.getBody().readUtf8());
        server.shutdown();

        // Acceleration data, waiting for the game's download of script info.
        byte[] data = DataProvideStrategies.create(true, new MetaDataProvider() {
            public AccelData startDownload(Downloader.Listener listener) {
                listener.onCompleted();
                return new AccelData();
            }

            public byte[] buildData(AccelData accelData) {
                return "script-info".getBytes(StandardCharsets.UTF_8);
            }

            public byte[] buildDefaultData() {
                return "default".getBytes(StandardCharsets.UTF_8);
            }
        }).getData();
        System.out.println("Accel data: " + new String(data, StandardCharsets.UTF_8));

        // Installed apps, and a launch of an app that is not installed.
        System.out.println("Installed apps: " + InstalledAppScanner.listInstalledApps(app, true));
        System.out.println("Launch com.example.game: " + AppLauncher.launchApp(app, "com.example.game"));

        // An integrity token from the integrity service (a stand-in).
        IntegrityServiceTest.register(app, false);
        Task<String> token = IntegrityService.create(app).requestIntegrityToken(new IntegrityRequest("nonce-1".getBytes(), 1234L));
        for (int i = 0; i < 500 && !token.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Integrity token: " + token.getResult());

        // OBB files and ads, from the game's activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObbPreparationManager.getInstance(activity).prepareObbFiles(activity, new ObbPreparationManager.ObbPreparationCallback() {
            public void onObbReady() {
                System.out.println("OBB: ready");
            }

            public void onStartGoogleDownload() {
                System.out.println("OBB: start the Google Play download");
            }

            public void onLogDebug(String message) {
                System.out.println("OBB log: " + message);
            }
        });
        projects.ads.AdManager ads = new projects.ads.AdManager();
        ads.onCreate(activity);
        ads.loadAdBanner();
        ads.showAdInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Ad banner views in the activity: " + content.getChildCount());
        ads.onDestroy();
    }
}
