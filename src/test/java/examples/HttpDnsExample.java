package examples;

import android.app.Application;

import com.jalnovel.oversea.httpdns.HttpDnsService;
import com.jalnovel.oversea.httpdns.NativeShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import standin.httpdns.HttpDnsServer;

/**
 * Plays the game that carries the HttpDns SDK: points it at the stand-in control and HttpDns
 * service on 127.0.0.1, then resolves names the way the game does. The native library's part (an
 * IPv4 network stack, the engine bridge, the report module) is played by NativeShadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.CoreJni.class, NativeShadows.PlatformJni.class},
        instrumentedPackages = {NativeShadows.CORE, NativeShadows.PLATFORM})
public class HttpDnsExample {

    @Test
    public void play() throws Exception {
        Map<String, String[]> records = new HashMap<>();
        records.put("login.game.example", new String[]{"10.20.30.40", "10.20.30.41"});
        records.put("cdn.game.example", new String[]{"10.20.31.7"});
        // the control service's certificate, which this device trusts
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        HttpDnsServer server = new HttpDnsServer(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext(),
                "control-token", "2048", "dns-service-token-01", records);
        try {
            Application app = RuntimeEnvironment.getApplication();
            HttpDnsService dns = new HttpDnsService();
            dns.init(app, "player-openid", true, 2);
            dns.setOverseaCloudIp(server.address(), "");
            dns.setOverseaToken("control-token");
            dns.setCloudCtlBackupOpen(true);
            dns.setBridge(1L);
            System.out.println("init state: " + dns.getState());

            System.out.println("getAddrByName(login.game.example) = " + dns.getAddrByName("login.game.example"));
            System.out.println("getHostByNameForAll(login.game.example) = "
                    + dns.getHostByNameForAll("player-openid", "login.game.example", 1));
            System.out.println("getHostByNameRecursiveErrCode(cdn.game.example) = "
                    + dns.getHostByNameRecursiveErrCode("player-openid", "cdn.game.example", 1));
            System.out.println("getAddrByName(localhost) = " + dns.getAddrByName("localhost"));
            System.out.println("getAddrByName(203.0.113.9) = " + dns.getAddrByName("203.0.113.9"));

            dns.getAddrByNameAsync("cdn.game.example", "wifi");
            for (int i = 0; i < 50 && !received("OnHttpDnsResponse"); i++) {
                Thread.sleep(100);
            }
            synchronized (NativeShadows.engineMessages) {
                for (String message : NativeShadows.engineMessages) {
                    System.out.println("engine <- " + shorten(message));
                }
            }
            synchronized (NativeShadows.reports) {
                for (String report : NativeShadows.reports) {
                    System.out.println("report -> " + shorten(report));
                }
            }
        } finally {
            server.stop();
        }
    }

    private static boolean received(String prefix) {
        synchronized (NativeShadows.engineMessages) {
            for (String message : NativeShadows.engineMessages) {
                if (message.contains(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String shorten(String line) {
        return line.length() > 200 ? line.substring(0, 200) + "..." : line;
    }
}
