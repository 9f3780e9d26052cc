/*
 * Connects the SDK's result-listener API to Google Play Games Services: initialization and
 * sign-in, fetching the current player, loading, unlocking and incrementing achievements, and
 * requesting a server auth code. Each public operation wraps the caller's listener for event
 * reporting, runs environmentCheck against the latest activity, then starts a Play Games task
 * whose completion callback builds an IMSDKResult, often with a JSON string in retExtraJson, and
 * reports to a GooglePlayGamesStat builder. State is shared through static fields. The Player
 * cached by getPlayerInfo after init or sign-in is required by unlock and increment, and mNewStat
 * is replaced at the start of each operation and read again when its task completes.
 */
package com.tencent.imsdk.android.extend.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one set of cached player and report state.
 */
public class GoogleExtend {

    /**
     * Passed as both lookup names to IMSDKConfig.getOrMetaData in requestServerAuthCode; the value
     * found is the client key handed to requestServerSideAccess.
     */
    private static final String GMS_CLIENT_KEY = "IMSDK_GOOGLE_CLIENT_KEY";
    /**
     * Looked up the same way by isPlayGamesEnabled, with true as the default, so Play Games stays
     * enabled unless this setting turns it off.
     */
    private static final String IMSDK_ENABLE_PGS = "IMSDK_ENABLE_PGS";
    /**
     * Set only by getPlayerInfo after authentication succeeds and never cleared here;
     * unlockAchievement and increaseAchievement refuse to run while it is null, and other
     * operations add its id to their reports when present.
     */
    private static Player mPlayer = null;
    /**
     * Created lazily once by getWrappedListener and then reused; it stays null until an activity
     * is available, so every use is null-checked.
     */
    private static InnerStat.Builder mStat;
    /**
     * Per-operation report builder, replaced at the start of each operation and read again inside
     * that operation's completion callback; it is null until the first operation creates one.
     */
    private static GooglePlayGamesStat.Builder mNewStat;

    /**
     * Returns the listener every result should be sent to: a reporting proxy when the shared
     * InnerStat builder exists, otherwise the caller's own listener unchanged.
     */
    private static IMSDKResultListener<IMSDKResult> getWrappedListener(String name,
            IMSDKResultListener<IMSDKResult> listener) {
        // The builder needs an application context, so it is built on the first call that finds a
        // live activity; calls made before that get no event reporting.
        if (mStat == null) {
            Activity topActivity = T.mGlobalActivityUpToDate;
            if (topActivity != null) {
                mStat = new InnerStat.Builder(topActivity.getApplicationContext(),
                        "2.1.3.IGAME", "21.0.0");
            }
        }

        if (mStat != null) {
            // A fresh proxy is made on each call, tagged with the event name and the current
            // sequence id, so each operation's result is reported under its own name.
            return mStat.create().proxyListener4EventReport("", listener, name,
                    SeqIdGenerator.getInstance().getCurrentSeqId());
        }
        // No activity has been seen yet, so results reach the caller without an InnerStat report.
        return listener;
    }

    /**
     * Runs three checks in order and returns the activity only if all pass. On the first failure
     * it reports to mNewStat when one exists, delivers a failure result to the listener and
     * returns null, so callers must return at once on null without calling the listener again.
     */
    private static Activity environmentCheck(IMSDKResultListener<IMSDKResult> listener) {
        Activity activity = T.mGlobalActivityUpToDate;
        // Checked first because the GMS check below needs a context.
        if (activity == null) {
            IMLogger.w("environmentCheck failed, activity is null");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(17, 17).report();
            }
            listener.onResult(new IMSDKResult(17));
            return null;
        }

        // Any availability status other than success, such as services missing or needing an
        // update, stops the operation with code 3.
        if (!hasGMS(activity)) {
            IMLogger.w("environmentCheck failed, GMS is missing");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(3, 3).report();
            }
            listener.onResult(new IMSDKResult(3, 3, "GMS missing"));
            return null;
        }

        // Config-disabled Play Games fails with code 13 even when GMS is present.
        if (!isPlayGamesEnabled()) {
            IMLogger.w("environmentCheck failed, disabled by config");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(13, 13).report();
            }
            listener.onResult(new IMSDKResult(13, 13, "PGS is disabled by config"));
            return null;
        }
        return activity;
    }

    /**
     * 判断当前设备是否具有GMS服务
     *
     * @return T 有GMS服务，F 没有GMS服务
     */
    public static boolean hasGMS(Context activity) {
        // True only when the availability check returns ConnectionResult.SUCCESS; every other
        // status counts as no GMS.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }

    /**
     * 初始化 GooglePlayGamesSDK
     */
    public static void initPlayGamesSdk(IMSDKResultListener<IMSDKResult> listener) {
        // Checked before anything else because the stat builder below needs an activity; this
        // early failure is neither wrapped nor reported.
        Activity activity = T.mGlobalActivityUpToDate;
        if (activity == null) {
            IMLogger.w("PlayGamesSdk init failed, activity is null");
            listener.onResult(new IMSDKResult(17));
            return;
        }

        // Set before environmentCheck so that its failures are reported under the pgs-init event.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-init");

        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-init",
                listener);

        // environmentCheck has already sent the failure to the wrapped listener.
        if (environmentCheck(wrappedListener) == null) {
            return;
        }

        IMLogger.d("PlayGamesSdk init");
        // The SDK is initialized with the application context before any Play Games client is
        // requested below.
        PlayGamesSdk.initialize(activity.getApplicationContext());
        // The authentication check runs from the proxy activity's onActivityCreate callback rather
        // than directly, with the captured game activity used for the Play Games client.
        IMSDKProxyActivity.registerLifeCycle(activity, new IMSDKProxyActivity.LifeCycleCallback() {
            @Override
            protected void onActivityCreate(Bundle savedInstanceState, Activity proxyActivity) {
                PlayGames.getGamesSignInClient(activity).isAuthenticated()
                        .addOnCompleteListener(task -> {
                            boolean isSuccess = task.isSuccessful();
                            // The && keeps getResult from being read on a failed task, where the
                            // Tasks API throws instead of returning.
                            boolean isAuthenticated =
                                    isSuccess && task.getResult().isAuthenticated();
                            IMLogger.d("PlayGamesSdk isAuthenticated isSuccess=" + isSuccess
                                    + ", isAuthenticated=" + isAuthenticated);

                            if (isSuccess) {
                                if (isAuthenticated) {
                                    // Status 1 marks a player authenticated during initialization;
                                    // signIn records 0 for the same outcome.
                                    if (mNewStat != null) {
                                        mNewStat.setPlayGamesStatus(1);
                                    }
                                    // Success is not reported here; getPlayerInfo reports and
                                    // calls the listener once the player is fetched.
                                    getPlayerInfo(activity, wrappedListener);
                                } else {
                                    if (mNewStat != null) {
                                        // The check itself succeeded but no user is signed in,
                                        // giving code 1 with subcode 10; a later signIn call can
                                        // authenticate.
                                        mNewStat.setResult(false).setErrorCode(1, 10).report();
                                    }
                                    wrappedListener.onResult(new IMSDKResult(1, 10,
                                            "init success but isAuthenticated=false"));
                                }
                            } else {
                                Exception e = task.getException();
                                // The listener gets an empty message when the task has no
                                // exception, while the log line prints "null".
                                String errMsg = (e != null) ? e.getMessage() : "";

                                IMLogger.w(
                                        "PlayGamesSdk isAuthenticated failed: " + (e == null ? "null"
                                                : e.getClass().getSimpleName()
                                                        + ", msg=" + e.getMessage()));

                                if (mNewStat != null) {
                                    mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                                }
                                wrappedListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                            }
                        });
                // The proxy activity is finished right after the check starts; the completion
                // listener still runs later and holds its own references.
                proxyActivity.finish();
            }

            @Override
            protected boolean onActivityResult(int requestCode, int resultCode,
                    Intent data) {
                // This callback registration handles no activity results and returns false for
                // every request code.
                return false;
            }
        });
    }

    /**
     * 手动登录 GooglePlayGamesSDK
     */
    public static void signIn(IMSDKResultListener<IMSDKResult> listener) {
        // Unlike initPlayGamesSdk, the environment is checked before mNewStat is replaced, so
        // those failures go to whatever builder mNewStat already holds.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-signIn",
                listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }

        // Sign-in reports under the same event type as initialization; the play-games status set
        // below tells them apart.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-init");
        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // getResult is read only inside the success branch, where the task has a
                        // value.
                        boolean isAuthenticated = task.getResult().isAuthenticated();
                        IMLogger.d("PlayGamesSdk signIn success, isAuthenticated="
                                + isAuthenticated);

                        if (isAuthenticated) {
                            if (mNewStat != null) {
                                // Status 0 marks authentication reached through this manual
                                // sign-in path.
                                mNewStat.setPlayGamesStatus(0);
                            }
                            getPlayerInfo(activity, wrappedListener);
                        } else {
                            IMLogger.w(
                                    "isAuthenticated=false, maybe user canceled or google config mistake.");
                            // A completed sign-in that leaves the user unauthenticated gets the
                            // same code 1 with subcode 10 as the init path.
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(1, 10).report();
                            }
                            wrappedListener.onResult(
                                    new IMSDKResult(1, 10, "signIn success but isAuthenticated=false"));
                        }
                    } else {
                        Exception e = task.getException();
                        // As in the other callbacks, a missing exception yields an empty message
                        // rather than null.
                        String errMsg = (e != null) ? e.getMessage() : "";

                        IMLogger.w(
                                "PlayGamesSdk signIn failed: " + (e == null ? "null"
                                        : e.getClass().getSimpleName()
                                                + ", msg=" + e.getMessage()));

                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }
                        wrappedListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

    /**
     * 获取当前用户信息
     */
    private static void getPlayerInfo(Activity activity, IMSDKResultListener<IMSDKResult> listener) {
        // Shared final step of init and sign-in: fetches the current player, caches it in mPlayer
        // and finishes the operation by reporting and calling the listener exactly once on each
        // branch.
        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Player player = task.getResult();
                        IMLogger.d("Current player: " + player);

                        if (player != null) {
                            // Caching here is what lets unlockAchievement and increaseAchievement
                            // run afterwards.
                            mPlayer = player;
                            // On success the result carries, for example, {"playerName":"<display
                            // name>","playerId":"<id>"} in retExtraJson.
                            JSONObject retJson = new JSONObject();
                            try {
                                retJson.put("playerName", mPlayer.getDisplayName());
                                retJson.put("playerId", mPlayer.getPlayerId());
                            } catch (JSONException e) {
                                // A JSON error is only logged; the operation still succeeds with
                                // whatever fields were written before it.
                                IMLogger.w("construct player info json error: " + e.getMessage());
                            }

                            if (mStat != null) {
                                // The same player JSON is attached to the InnerStat event as its
                                // extra property.
                                mStat.setExtraProp(retJson.toString());
                            }
                            if (mNewStat != null) {
                                mNewStat.setResult(true)
                                        .setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null")
                                        .report();
                            }
                            // Code 1 is the value used for every success result in this class.
                            IMSDKResult result = new IMSDKResult(1);
                            result.retExtraJson = retJson.toString();
                            listener.onResult(result);

                        } else {
                            // A successful task with no player still counts as a failure with code
                            // 9999.
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                            }
                            listener.onResult(new IMSDKResult(9999, 9999,
                                    "PGS authenticated but get player failed."));
                        }
                    } else {
                        Exception e = task.getException();
                        // Unlike the other failure paths, the message delivered here includes the
                        // exception class name and is "null" when there is no exception.
                        String errMsg = (e != null) ? (e.getClass().getSimpleName()
                                + ", msg=" + e.getMessage())
                                : "null";

                        IMLogger.w("PlayGamesSdk getPlayerInfo failed: " + errMsg);

                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }
                        listener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

    /**
     * PGS 是否启用
     */
    public static boolean isPlayGamesEnabled() {
        // The same name is used for both lookups, and true is returned when neither supplies a
        // value.
        boolean isEnable = IMSDKConfig.getOrMetaData(IMSDK_ENABLE_PGS, IMSDK_ENABLE_PGS, true);
        IMLogger.d("isPlayGamesEnabled: " + isEnable);
        return isEnable;
    }

    /**
     * 启动 Google Play Games 加载 成就
     */
    public static void loadAchievement(IMSDKResultListener<IMSDKResult> listener) {
        // Loads every achievement of the signed-in player and returns them as a JSON array string;
        // it does not require a cached player, only an environment that passes the checks.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener(
                "pgs-loadAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }

        // The player id is attached only if a player was cached earlier; otherwise the report goes
        // out without one.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-load");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }
        // 使用 AchievementsClient 加载成就
        PlayGames.getAchievementsClient(activity).load(true).addOnCompleteListener(task -> {
            // load(true) forces a reload from the server instead of using locally cached data.
            if (task.isSuccessful()) {
                // The task result is annotated data; get unwraps the buffer of achievements.
                AchievementBuffer achievementBuffer = task.getResult().get();
                // A null buffer is reported as a failure with code -1 rather than as an empty
                // list.
                if (achievementBuffer == null) {
                    IMLogger.w("loadAchievement success but achievement is null.");
                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(-1, -1).report();
                    }
                    wrappedListener.onResult(new IMSDKResult(-1, -1,
                            "loadAchievement success but achievement is null"));
                    return;
                }

                JSONArray achievementArrJson = new JSONArray();
                // Builds one JSON object per achievement, for example
                // {"id":"<id>","name":"...","description":"...","state":0,"xp":100,"type":...}.
                for (int i = 0; i < achievementBuffer.getCount(); i++) {
                    Achievement achievement = achievementBuffer.get(i);

                    JSONObject achievementObj = new JSONObject();
                    try {
                        achievementObj.put("id", achievement.getAchievementId());
                        achievementObj.put("name", achievement.getName());
                        achievementObj.put("description", achievement.getDescription());
                        achievementObj.put("state", achievement.getState());
                        achievementObj.put("xp", achievement.getXpValue());
                        achievementObj.put("type", achievement.getType());
                        // Only incremental achievements carry step counts; an achievement at 3 of
                        // 10 steps adds "totalStep":10 and "currentStep":3.
                        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                            achievementObj.put("totalStep", achievement.getTotalSteps());
                            achievementObj.put("currentStep", achievement.getCurrentSteps());
                        }
                        achievementArrJson.put(achievementObj);
                    } catch (Exception e) {
                        IMLogger.w("construct achievement json failed: " + e.getMessage());
                    }
                }

                IMLogger.d("achievementArrJson=" + achievementArrJson);

                // Success with code 1 even when the buffer is empty, in which case retExtraJson is
                // "[]".
                IMSDKResult result = new IMSDKResult(1);
                result.retExtraJson = achievementArrJson.toString();
                if (mNewStat != null) {
                    mNewStat.setResult(true).report();
                }
                wrappedListener.onResult(result);
            } else {
                Exception e = task.getException();
                // Failure message follows the same empty-if-no-exception rule as the other
                // callbacks.
                String errMsg = (e != null) ? e.getMessage() : "";

                IMLogger.w("PlayGamesSdk loadAchievement failed: "
                        + (e == null ? "null" : e.getClass().getSimpleName()
                                + ", msg=" + e.getMessage()));

                if (mNewStat != null) {
                    mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                }
                wrappedListener.onResult(new IMSDKResult(9999, 9999, errMsg));
            }
        });
    }

    /**
     * 解锁一个不带步数的成就
     *
     * @param achievementId 成就ID
     */
    public static void unlockAchievement(String achievementId,
            IMSDKResultListener<IMSDKResult> listener) {
        // Unlocks a non-incremental achievement at once, submitting to the service immediately.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener(
                "pgs-unlockAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        // A new builder is created after the environment check, so earlier failures go to the
        // previous builder if any.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");
        // The cached player acts as the authentication gate: it is only set after init or sign-in
        // fetched a player.
        if (mPlayer != null) {
            IMLogger.d("PlayGames unlockAchievement: " + achievementId);
            PlayGames.getAchievementsClient(activity).unlockImmediate(achievementId)
                    .addOnCompleteListener(task -> {
                        boolean isSuccess = task.isSuccessful();
                        IMSDKResult result;

                        IMLogger.d(
                                "PlayGames unlockAchievement: " + achievementId + " isSuccess="
                                        + isSuccess);
                        // Both branches only set up the result and the stat fields; reporting and
                        // the listener call happen once after the branch.
                        if (isSuccess) {
                            result = new IMSDKResult(1);
                            if (mNewStat != null) {
                                mNewStat.setResult(true);
                            }
                        } else {
                            Exception e = task.getException();

                            IMLogger.w(
                                    "PlayGames unlockAchievement failed: "
                                            + (e == null ? "null"
                                            : e.getClass().getSimpleName()
                                                    + ", msg=" + e.getMessage()));

                            String errMsg = (e != null) ? e.getMessage() : "";
                            result = new IMSDKResult(9999, 9999, errMsg);
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999);
                            }
                        }
                        // The single report point for both outcomes, carrying the cached player
                        // id.
                        if (mNewStat != null) {
                            mNewStat.setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null")
                                    .report();
                        }
                        wrappedListener.onResult(result);
                    });
        } else {
            // Without a cached player the call fails with code 10, the same subcode used when init
            // or sign-in ends unauthenticated.
            IMLogger.w("PlayGames not authenticated");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(10, 10).report();
            }
            // The failure is delivered only when the caller passed a listener.
            if (listener != null) {
                wrappedListener.onResult(
                        new IMSDKResult(10, 10, "PGS haven't authenticated"));
            }
        }
    }

    /**
     * 累加一个成就
     * <br>
     * 该方法会马上提交结果到服务，如果设备目前离线则提交失败。
     *
     * @param achievementId 成就ID
     * @param numSteps 增加的步数
     */
    public static void increaseAchievement(String achievementId, int numSteps,
            IMSDKResultListener<IMSDKResult> listener) {
        // Adds numSteps to an incremental achievement and submits it immediately, reporting
        // whether it became unlocked.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener(
                "pgs-increaseAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");
        // Requires a cached player, as in unlockAchievement.
        if (mPlayer != null) {
            IMLogger.d("PlayGames increaseAchievement: " + achievementId + ", step=" + numSteps);
            PlayGames.getAchievementsClient(activity)
                    .incrementImmediate(achievementId, numSteps)
                    .addOnCompleteListener(task -> {
                        boolean isSuccess = task.isSuccessful();
                        IMSDKResult result;

                        IMLogger.d(
                                "PlayGames increaseAchievement: " + achievementId
                                        + " with step=" + numSteps + ", isSuccess=" + isSuccess);
                        if (isSuccess) {
                            // The task's Boolean result is unboxed into the flag returned to the
                            // caller.
                            boolean isUnlocked = task.getResult();
                            IMLogger.d("PlayGames increaseAchievement: " + achievementId
                                    + ", isUnlocked=" + isUnlocked);
                            // Built by string concatenation, giving {"isUnlocked":true} or
                            // {"isUnlocked":false}.
                            String retExtraJson = "{\"isUnlocked\":" + isUnlocked + "}";

                            result = new IMSDKResult(1);
                            result.retExtraJson = retExtraJson;
                            // The same JSON is attached to the InnerStat event.
                            if (mStat != null) {
                                mStat.setExtraProp(retExtraJson);
                            }
                            if (mNewStat != null) {
                                mNewStat.setResult(true);
                            }
                        } else {
                            Exception e = task.getException();

                            IMLogger.w(
                                    "PlayGames increaseAchievement failed: "
                                            + (e == null ? "null"
                                            : e.getClass().getSimpleName()
                                                    + ", msg=" + e.getMessage()));

                            String errMsg = (e != null) ? e.getMessage() : "";
                            result = new IMSDKResult(9999, 9999, errMsg);
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999);
                            }
                        }
                        // One report covers both outcomes and carries the cached player's id.
                        if (mNewStat != null) {
                            mNewStat.setPlayerId(mPlayer.getPlayerId()).report();
                        }
                        wrappedListener.onResult(result);
                    });
        } else {
            // Same code 10 failure as unlockAchievement when no player is cached.
            IMLogger.w("PlayGames not authenticated");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(10, 10).report();
            }
            if (listener != null) {
                wrappedListener.onResult(
                        new IMSDKResult(10, 10, "PGS haven't authenticated"));
            }
        }
    }

    /**
     * 获取请求服务器侧访问权限的一次性授权码
     * */
    public static void requestServerAuthCode(IMSDKResultListener<IMSDKResult> listener) {
        // Asks the Play Games sign-in client for a one-time server auth code using the configured
        // client key and returns it inside a JSON string.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener(
                "pgs-requestServerAuthCode", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }

        // The player id is attached up front when a player was cached, so both outcomes report it.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-authCode");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }
        // The default of "" makes a missing setting fall into the empty check below.
        String gmsClientKey = IMSDKConfig.getOrMetaData(GMS_CLIENT_KEY, GMS_CLIENT_KEY, "");

        // Without a client key the request is never made and the caller gets code 13, the same
        // code as the config-disabled check.
        if (gmsClientKey.isEmpty()) {
            IMLogger.w("requestServerAuthCode failed, IMSDK_GOOGLE_CLIENT_KEY is empty");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(13, 13).report();
            }
            wrappedListener.onResult(
                    new IMSDKResult(13, 13, GMS_CLIENT_KEY + " is empty"));
            return;
        }

        // The second argument is false, so no refresh token is forced.
        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(gmsClientKey, false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String serverAuthCode = task.getResult();
                        IMLogger.d("requestServerAuthCode success");

                        JSONObject retJson = new JSONObject();
                        try {
                            // Player fields are included only when a player was cached; otherwise
                            // the JSON holds just serverAuthCode, for example
                            // {"serverAuthCode":"<code>"}.
                            if (mPlayer != null) {
                                retJson.put("playerName", mPlayer.getDisplayName());
                                retJson.put("playerId", mPlayer.getPlayerId());
                            }
                            retJson.put("serverAuthCode", serverAuthCode);
                        } catch (JSONException e) {
                            // A JSON error is only logged and the result still succeeds with the
                            // fields written so far.
                            IMLogger.w("put serverAuthCode to json error: " + e.getMessage());
                        }

                        IMSDKResult result = new IMSDKResult(1);
                        result.retExtraJson = retJson.toString();

                        // Success is reported before the listener is called, as in the other
                        // callbacks.
                        if (mNewStat != null) {
                            mNewStat.setResult(true).report();
                        }
                        wrappedListener.onResult(result);
                    } else {
                        Exception exception = task.getException();
                        // Failure message is empty when the task carries no exception, matching
                        // the other operations.
                        String errMsg = (exception != null) ? exception.getMessage() : "";

                        IMLogger.w(
                                "requestServerAuthCode failed: " + (exception == null ? "null"
                                        : exception.getClass().getSimpleName()
                                                + ", msg=" + exception.getMessage()));

                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }
                        wrappedListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

}
