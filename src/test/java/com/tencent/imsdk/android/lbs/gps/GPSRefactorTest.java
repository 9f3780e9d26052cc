package com.tencent.imsdk.android.lbs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.lbs.IMSDKGPSInfoResult;
import com.tencent.imsdk.android.tools.T;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSRefactorTest {
    private final List<IMSDKResult> results = new ArrayList<>();
    private Application app;

    @Before
    public void gameActivity() {
        app = RuntimeEnvironment.getApplication();
        T.mGlobalActivityUpToDate = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void grantAsksThroughThePermissionScreen() {
        GPSRefactor.grantGPSPrimission(results::add);
        Intent started = shadowOf(T.mGlobalActivityUpToDate).getNextStartedActivity();
        GPSPermissionActivity screen = Robolectric.buildActivity(GPSPermissionActivity.class, started).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(10101000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, results.get(0).imsdkRetCode);
        assertTrue(screen.isFinishing());
        assertTrue(GPSRefactor.haveGPSPermission());
    }

    @Test
    public void aDenialIsCode2With12() {
        GPSPermissionActivity screen = Robolectric.buildActivity(GPSPermissionActivity.class,
                new Intent(app, GPSPermissionActivity.class).putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION)).setup().get();
        GPSPermissionActivity.mPermissoinListener = results::add;
        screen.onRequestPermissionsResult(1000000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, results.get(0).imsdkRetCode);
        assertEquals(12, results.get(0).thirdRetCode);
    }

    @Test
    public void locationFixReachesTheListener() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        GPSRefactor.requestGPSInfo(0, 0, results::add);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(113.93);
        fix.setAccuracy(8f);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(1, results.size());
        IMSDKGPSInfoResult result = (IMSDKGPSInfoResult) results.get(0);
        assertEquals(1, result.imsdkRetCode);
        assertEquals(22.54, result.latitude, 1e-9);
        assertEquals(113.93, result.longitude, 1e-9);
        assertEquals(8.0, result.horizontalAccuracyMeters, 1e-6);
        assertEquals(LocationManager.GPS_PROVIDER, result.locationProvider);
    }

    @Test
    public void noFixBeforeTheTimeoutIsCode6() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        GPSRefactor.requestGPSInfo(0, 2000, results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertEquals(6, results.get(0).imsdkRetCode);
        assertEquals("timeout", results.get(0).imsdkRetMsg);
    }

    @Test
    public void withoutPermissionTheRequestIsCode12() {
        GPSRefactor.requestGPSInfo(0, 0, results::add);
        assertEquals(12, results.get(0).imsdkRetCode);
    }
}
