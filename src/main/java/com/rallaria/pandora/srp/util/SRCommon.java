package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the game Activity handed to ScreenRecordAssistant.initScreenRecord and the main-thread
 * handler shared by the SDK.
 */
public class SRCommon {
    public static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Activity sGameActivity;

    public static void setGameActivity(Activity activity) {
        sGameActivity = activity;
    }

    public static Activity getGameActivity() {
        return sGameActivity;
    }

    /** The game's application context, or null before init. */
    public static Context getContext() {
        return sGameActivity == null ? null : sGameActivity.getApplicationContext();
    }

    public static int getTargetSdkVer() {
        Context context = getContext();
        return context == null ? 0 : context.getApplicationInfo().targetSdkVersion;
    }

    /** Runs at once on the main thread, otherwise posts there. */
    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
