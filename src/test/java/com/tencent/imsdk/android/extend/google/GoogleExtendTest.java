package com.tencent.imsdk.android.extend.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.tools.T;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleExtendTest {

    /** A device with Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final List<IMSDKResult> results = new ArrayList<>();
    private Activity game;

    @Before
    public void gameActivity() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        T.mGlobalActivityUpToDate = game;
    }

    private IMSDKResult last() {
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void signsInAndKeepsAchievements() throws Exception {
        AchievementsClient.define("first_win", "First win", "Win a match", 10, 0);
        AchievementsClient.define("ten_wins", "Ten wins", "Win ten matches", 50, 10);

        GoogleExtend.initPlayGamesSdk(results::add);
        Robolectric.buildActivity(IMSDKProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals(1, last().imsdkRetCode);
        assertEquals(10, last().thirdRetCode);

        GoogleExtend.signIn(results::add);
        assertEquals("Player", new JSONObject(last().retExtraJson).getString("playerName"));

        GoogleExtend.unlockAchievement("first_win", results::add);
        assertEquals(1, last().imsdkRetCode);
        GoogleExtend.increaseAchievement("ten_wins", 10, results::add);
        assertEquals("{\"isUnlocked\":true}", last().retExtraJson);

        GoogleExtend.loadAchievement(results::add);
        JSONArray achievements = new JSONArray(last().retExtraJson);
        assertEquals(0, achievements.getJSONObject(0).getInt("state"));
        assertEquals(10, achievements.getJSONObject(1).getInt("currentStep"));

        GoogleExtend.requestServerAuthCode(results::add);
        assertEquals(13, last().imsdkRetCode);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("IMSDK_GOOGLE_CLIENT_KEY", "server-client-id");
        GoogleExtend.requestServerAuthCode(results::add);
        assertFalse(new JSONObject(last().retExtraJson).getString("serverAuthCode").isEmpty());
    }

    @Test
    public void withoutPlayServicesEveryCallIsCode3AndReported() {
        GoogleExtend.increaseAchievement("ten_wins", 1, results::add);
        assertEquals(3, last().imsdkRetCode);
        assertTrue(ShadowLog.getLogsForTag("iMSDK").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.contains("method=pgs-increaseAchievement")));
    }
}
