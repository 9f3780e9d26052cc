/*
 * Shows the video enhancement notification only once, and only after two conditions are observed
 * in secure settings: SDR-to-HDR decoding is active and a full-screen surface is present.
 * startListen snapshots both states and then registers one observer per setting. Each observer
 * refreshes only its own flag before trying to show. The shown state is the pair of settings
 * checked by isSettingsNotified, and the manager callback can veto each attempt.
 */
package com.ralsalia.iris.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class VideoFloatNotification extends FloatNotification {
    private boolean isDecording;
    private boolean isFUllScreenSureface;


    public VideoFloatNotification(Context context) {
        super(context, "iris_notify_type_video");
    }

    public void startListen(final Context context) {
        // Once both notified settings are 1, no observers are registered at all.
        if (hasNotified()) {
            return;
        }
        Log.d("VideoFloatNotification", "start listening first video notification");
        // Both flags are read up front because each observer later refreshes only its own flag and
        // relies on the cached value of the other.
        updateDecordingState();
        updateSurfaceSate();
        ContentObserver decordingObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (updateDecordingState()) {
                    showNotification(context);
                }

            }
        };

        ContentObserver surfaceObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (updateSurfaceSate()) {
                    showNotification(context);
                }

            }
        };
        Uri surfaceUri = Settings.Secure.getUriFor("iris_full_screen_surface");
        mCr.registerContentObserver(surfaceUri, false, surfaceObserver);
        Uri decordUri = Settings.Secure.getUriFor("iris_video_sdr2hdr");
        mCr.registerContentObserver(decordUri, false, decordingObserver);

    }

    @Override
    public void showNotification(Context context) {
        Log.d("VideoFloatNotification", "showNotification() called with: hasNotified() = " + hasNotified() + "isDecording = " + isDecording + "isFUllScreenSureface = " + isFUllScreenSureface + "mCallback = " + mCallback);
        // All three conditions must hold, and a missing callback also blocks showing, because the
        // show only proceeds when interceptNotification returns false.
        if (!hasNotified() && isDecording && isFUllScreenSureface) {
            if (mCallback != null && !mCallback.interceptNotification(getNotifyCationType())) {
                super.showNotification(context);
            }
        }
    }


    public boolean hasNotified() {
        return isSettingsNotified(mCr);
    }

    public static boolean isSettingsNotified(ContentResolver cr) {
        // Requires both the secure per-type flag and the system video-effect flag to equal 1;
        // either alone reads as not notified.
        return Settings.Secure.getInt(cr,"iris_notify_type_video", 0) ==1 &&
                1==Settings.System.getInt(cr,"notify_user_iris_video_effect",0);
    }

    private boolean updateDecordingState() {
        String decordingState = Settings.Secure.getString(mCr, "iris_video_sdr2hdr");
        // The value must be exactly two characters ending in "1", for example "01" gives true,
        // while "1", "10" or "011" give false.
        isDecording = decordingState != null && decordingState.length() == 2 && decordingState.endsWith("1");
        return isDecording;
    }

    private boolean updateSurfaceSate() {
        isFUllScreenSureface = 1 == Settings.Secure.getInt(mCr, "iris_full_screen_surface", 0);
        return isFUllScreenSureface;
    }


    @Override
    public void onNotified() {
        // Writes the system half of the pair that isSettingsNotified checks, after the superclass
        // handling.
        super.onNotified();
        Settings.System.putInt(mCr, "notify_user_iris_video_effect", 1);
    }
}
