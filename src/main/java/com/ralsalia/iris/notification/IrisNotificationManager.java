/*
 * Coordinates the one-time floating notifications for the video, game and image enhancement types.
 * The factory builds a notification per type and registers this manager as its callback. The
 * callbacks then report back shown states, overall visibility and requests to intercept. Shown
 * states live in three cached flags and in settings keyed by the type string, and init must run
 * before any other call, since it sets the factory, resolver and preferences.
 */
package com.ralsalia.iris.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.ralsalia.iris.IrisEnhanceActivity;
import com.ralsalia.iris.util.ForegroundUtils;
import com.ralsalia.iris.util.IrisAppListManager;

public class IrisNotificationManager implements FloatNotification.NotifiedCallback {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process, so the
     * cached flags and the resolver are shared by every caller.
     */
    private static IrisNotificationManager mInstance;
    private ForegroundUtils mForegroundUtils;

    public static IrisNotificationManager getInstance() {
        if (mInstance == null) {
            mInstance = new IrisNotificationManager();
        }
        return mInstance;
    }

    private IrisNotificationManager() {
    }


    public void setForegroundUtils(ForegroundUtils mForegroundUtils) {
        this.mForegroundUtils = mForegroundUtils;
    }

    private NotificationFactory mNotificationFactory;
    private VideoFloatNotification mVideoFloatNotification;

    /**
     * Per-type "already shown" flags, seeded from settings in initShowState and updated whenever a
     * notification reports through onNotifiedCallback.
     */
    private boolean isVideoShowed;
    private boolean isGameShowed;
    private boolean isImageShowed;

    private ContentResolver mCr;
    private SharedPreferences sp;

    @Override
    public void onNotifiedCallback(String notification, boolean isShow) {
        switch (notification) {
            case "iris_notify_type_video":
                isVideoShowed = isShow;
                // Only the video type persists its shown state here; game and image only update
                // the cached flag.
                if (isShow) {
                    recordNotificationOnCheckSpOpen(notification);
                }
                break;
            case "iris_notify_type_game":
                isGameShowed = isShow;
                break;
            case "iris_notify_type_image":
                isImageShowed = isShow;
                break;
        }

    }

    /**
     * Set by onShowStatusChange; while it is true, showNotification refuses every type.
     */
    private boolean isAnyIrisNotificationOn;


    @Override
    public void onShowStatusChange(boolean isAnyIrisNotificationOn) {
        this.isAnyIrisNotificationOn=isAnyIrisNotificationOn;
    }

    @Override
    public boolean interceptNotification(String type) {
        // A true result from checkIrisSpOpen also writes the notified settings for the type, so a
        // suppressed notification is marked as shown.
        if (checkIrisSpOpen(type)) {
            return true;
        } else {
            Log.d("IrisNotificationManager", " ON interceptNotification  && checkIrisSpOpen close");
            if (mForegroundUtils != null) {
                // Only a video request with foreground utils set consults the app list, and it is
                // intercepted when the current foreground package is in the video notification
                // list.
                if ("iris_notify_type_video".equals(type)) {
                    String pkg = mForegroundUtils.getCurrentPkg();
                    return IrisAppListManager.getInstance().isInVideoNotification(pkg);
                }
            }
        }
        Log.d("IrisNotificationManager", " manager not interceptNotification " + type);
        return false;
    }

    private final class NotificationFactory {

        public NotificationFactory() {

        }

        /**
         * Video gets the subclass that waits for playback conditions, and any other type gets a
         * plain notification; either way the manager becomes its callback.
         */
        public INotifyUser getNotification(Context context, String type) {
            FloatNotification floatNotification;
            if ("iris_notify_type_video".equals(type)) {
                floatNotification = new VideoFloatNotification(context);
            } else {
                floatNotification = new FloatNotification(context, type);
            }
            floatNotification.setCallback(IrisNotificationManager.this);
            return floatNotification;
        }


    }

    public void init(Context context) {
        // The factory and resolver must be set before initShowState, which uses both.
        mNotificationFactory = new NotificationFactory();
        mCr = context.getContentResolver();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        initShowState(context);
    }

    private void initShowState(Context context) {
        isVideoShowed = FloatNotification.isSettingsNotified(mCr,"iris_notify_type_video");
        // Only an unshown video notification is built at startup, because it has to watch settings
        // and show itself later rather than on request.
        if (!isVideoShowed) {
            mVideoFloatNotification = (VideoFloatNotification) mNotificationFactory.getNotification(context, "iris_notify_type_video");
            mVideoFloatNotification.startListen(context);
        }
        isGameShowed = FloatNotification.isSettingsNotified(mCr, "iris_notify_type_game");
        isImageShowed = FloatNotification.isSettingsNotified(mCr,"iris_notify_type_image");
        Log.d("IrisNotificationManager", "initShowState" + "VIDEO = " + isVideoShowed + " game =" + isGameShowed + "image = " + isImageShowed);
    }

    /**
     * Returns true when the notification of the given type must not be shown:
     * the related enhancement setting is already on, or it was shown before.
     */
    private boolean checkShow(String type) {
        // Runs the settings check first, so its side effect of recording the type happens even
        // when the cached flag already says shown.
        if (checkIrisSpOpen(type)) {
            return true;
        }
        switch (type) {
            case "iris_notify_type_video":
                return isVideoShowed;
            case "iris_notify_type_game":
                return isGameShowed;
            case "iris_notify_type_image":
                return isImageShowed;

        }
        // An unrecognised type counts as shown, so it is never displayed.
        return true;
    }


    private boolean checkIrisSpOpen(String type) {
        // Image and game depend only on the multimedia enhancement preference, while video also
        // needs the SDR-to-HDR preference, for example true and false gives false for video but
        // true for image. An unknown type returns false without writing anything.
        boolean value = IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
        switch (type) {
            case "iris_notify_type_image":
                if (value) {
                    recordNotificationOnCheckSpOpen(type);
                }
                return value;
            case "iris_notify_type_game":
                if (value) {
                    recordNotificationOnCheckSpOpen(type);
                }
                return value;
            case "iris_notify_type_video":
                boolean sdrValue = IrisEnhanceActivity.getSdrtohdrSpValue(sp);
                // Like image and game, video is marked as notified only when its settings are on.
                if (value && sdrValue) {
                    recordNotificationOnCheckSpOpen(type);
                }
                return value && sdrValue;
        }

        return false;
    }

    private void recordNotificationOnCheckSpOpen(String type) {
        // For video both writes are needed, since VideoFloatNotification.isSettingsNotified
        // requires the secure flag and the system flag to be 1.
        Settings.Secure.putInt(mCr, type, 1);
        if ("iris_notify_type_video".equals(type)) {
            Settings.System.putInt(mCr, "notify_user_iris_video_effect", 1);
        }
    }

    public boolean showNotification(Context context, String type) {
        // The log message evaluates checkShow too, so its settings writes can happen here before
        // the check below.
        Log.d("IrisNotificationManager", "showNotification() called with: context = [" + context + "], type = [" + type + "]" + "checkShow =" + checkShow(type));

        // True means a notification object was asked to show; for video, VideoFloatNotification
        // still applies its own conditions, so nothing may appear.
        if (!checkShow(type) && !isAnyIrisNotificationOn) {
            INotifyUser mNotifyUser = mNotificationFactory.getNotification(context, type);
            mNotifyUser.showNotification(context);
            return true;
        }

        return false;
    }

}
