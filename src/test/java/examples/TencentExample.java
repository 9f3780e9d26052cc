package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.games.AchievementsClient;
import com.tencent.hawk.bridge.CC;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.lbs.IMSDKGPSInfoResult;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.base.LoginDBHelper;
import com.tencent.imsdk.android.base.webview.error.ErrorPageUtils;
import com.tencent.imsdk.android.base.webview.error.ErrorPageUtilsTest;
import com.tencent.imsdk.android.base.webview.notch.impl.AndroidNotch;
import com.tencent.imsdk.android.extend.google.GoogleExtend;
import com.tencent.imsdk.android.extend.google.GoogleExtendTest;
import com.tencent.imsdk.android.lbs.gps.GPSPermissionActivity;
import com.tencent.imsdk.android.lbs.gps.GPSRefactor;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.vk.VKHelperActivity;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import app.battery.BatteryInfo;
import cos.PerfSightReporter;
import device.ActivityHelper;
import device.CpuFrequency;
import device.CrashSightBridge;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Plays the game that carries the iMSDK and APM parts: it hands over its activity, then calls
 * their entries with real input and prints what comes back. The device has Play services; the
 * PerfSight server is a stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleExtendTest.ShadowPlayServicesPresent.class)
public class TencentExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    private IMSDKResultListener<IMSDKResult> print(String call) {
        return r -> System.out.println(call + " -> " + r.imsdkRetCode + " " + r.imsdkRetMsg + " / "
                + r.thirdRetCode + " " + r.thirdRetMsg + (r.retExtraJson == null ? "" : " " + r.retExtraJson));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void game() throws Exception {
        T.mGlobalActivityUpToDate = game;

        // Location: the player grants fine location on the permission screen, then a GPS fix comes in.
        GPSRefactor.grantGPSPrimission(print("grantGPSPrimission"));
        GPSPermissionActivity screen = Robolectric.buildActivity(GPSPermissionActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(10101000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSRefactor.requestGPSInfo(50, 3000, r -> {
            IMSDKGPSInfoResult fix = (IMSDKGPSInfoResult) r;
            System.out.println("requestGPSInfo -> " + fix.imsdkRetCode + " " + fix.latitude + "," + fix.longitude
                    + " ±" + fix.horizontalAccuracyMeters + "m " + fix.locationProvider);
        });
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.2834);
        location.setLongitude(103.8607);
        location.setAccuracy(12f);
        shadowOf(lm).simulateLocation(location);
        idle();

        // Google Play Games, with the achievements the game declared in the console.
        AchievementsClient.define("first_win", "First win", "Win a match", 10, 0);
        AchievementsClient.define("hundred_kills", "Hundred kills", "Defeat 100 enemies", 50, 100);
        GoogleExtend.initPlayGamesSdk(print("initPlayGamesSdk"));
        Robolectric.buildActivity(IMSDKProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        idle();
        GoogleExtend.signIn(print("signIn"));
        idle();
        GoogleExtend.unlockAchievement("first_win", print("unlockAchievement"));
        idle();
        GoogleExtend.increaseAchievement("hundred_kills", 40, print("increaseAchievement"));
        idle();
        GoogleExtend.loadAchievement(print("loadAchievement"));
        idle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("IMSDK_GOOGLE_CLIENT_KEY", "example.apps.googleusercontent.com");
        GoogleExtend.requestServerAuthCode(print("requestServerAuthCode"));
        idle();

        // VK login.
        VKHelperActivity.startForLogin(game, Arrays.asList(VKScope.FRIENDS, VKScope.EMAIL),
                r -> System.out.println("VK login -> " + ((VKAuthenticationResult.Success) r).scopes));
        Robolectric.buildActivity(VKHelperActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        idle();

        // A notice page that fails to load, and the notch.
        WebView web = new WebView(game);
        ErrorPageUtils.onReceivedError(web, new ErrorPageUtilsTest.Request("https://notice.game.test/today", true),
                new ErrorPageUtilsTest.Error());
        System.out.println("error page -> " + Uri.decode(shadowOf(web).getLastLoadedUrl()));
        new AndroidNotch().useNotch(game);
        System.out.println("notch -> cutout mode " + game.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // The login database.
        try (Cursor c = new LoginDBHelper(app).getReadableDatabase()
                .rawQuery("select name from sqlite_master where type = 'table' order by name", null)) {
            StringBuilder tables = new StringBuilder();
            while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
            System.out.println("iMSDK.db tables -> " + tables);
        }

        // APM: PerfSight config and COS token from the stand-in server, then the enable check.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"strategyMap\":{\"APM_MODULE\":\"1\",\"APM_QCC\":\"2\"},"
                    + "\"cosInfo\":{\"bucket\":\"apm-1250000000\",\"region\":\"ap-singapore\",\"domain\":\"cos.localhost\","
                    + "\"tmpSecretId\":\"AKIDexample\",\"tmpSecretKey\":\"example-key\",\"sessionToken\":\"example-token\"}}"));
            server.start();
            String url = server.url("/").toString();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("PERFSIGHT.REPORT_URL", url.substring(0, url.length() - 1));
            PerfSightReporter.init(app, "example-app", "player-42");
            PerfSightReporter.refresh();
            System.out.println("PerfSight request headers -> " + server.takeRequest().getHeaders().toMultimap());
        }
        System.out.println("checkHawkEnabled -> " + CC.checkHawkEnabled(app, "example-app", "3.0", "google"));
        System.out.println("qcc_gray -> " + app.getSharedPreferences("APMCfg", 0).getInt("qcc_gray", -1));

        // Battery and device probes, on a device at 76 % and charging.
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        System.out.println("battery -> capacity " + BatteryInfo.getCapacity(app) + ", charging type "
                + BatteryInfo.getChargingType(app) + ", power save " + BatteryInfo.isPowerSaveMode(app, "Xiaomi"));
        BatteryInfo.reportBatteryInfo(app);
        System.out.println("probes -> activity " + ActivityHelper.getCurrentClassName() + ", cpu MHz "
                + Arrays.toString(CpuFrequency.getCpuFrequencies()) + ", crash device id " + CrashSightBridge.fetchDeviceId());
    }
}
