/*
 * Keeps the download process alive by running a foreground service with one notification, id 103,
 * on its own channel. Creation and each start command call prepareAndStartForeground. That method
 * lazily sets up the notification manager and channel, builds the notification and enters
 * foreground once. Start intents then repost the notification with the title and icon from their
 * extras. A bound caller uses the local binder to query foreground state, set the title and icon,
 * or leave foreground and stop. Binder stop, task removal, timeout and destroy all go through
 * hideNotification, which leaves foreground and cancels the notification.
 */
package com.belmeno.mgpa.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.belmeno.mgpa.gradish.SdkConstants;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.EngineUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundServiceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * 该服务通过前台通知保活下载进程
 */
public class KeepAliveService extends Service {

    
    private static final int NOTIFY_ID = 103;

    private static final String DOWNLOAD_CHANNEL = "game_keepAlive";

    private static final String TAG = SdkConstants.NAME + "_KeepAliveService";

    /**
     * Created lazily by prepareAndStartForeground. hasNotificationPermission and
     * updateNotification use it without a null check, so that method must have run first, as it
     * does at the top of onStartCommand.
     */
    private NotificationManager mNotificationManager;

    private String mNotificationTitle = "";

    private int mNotificationIcon = 0;

    /**
     * Set only after startForeground succeeds and cleared in safeStopForeground. It is volatile
     * because the binder reads it on the caller's thread. It turns repeated start calls into
     * no-ops and makes stop calls harmless when the service is not in foreground.
     */
    private volatile boolean mIsStartForeground = false;

    /**
     * Picks the class the notification tap opens: the game's main activity when one exists,
     * otherwise the launcher activity. A null result means the notification gets no content
     * intent.
     */
    private Class<?> getGameCurrentActivity() {
        Activity activity = EngineUtil.getGameMainActivity();
        if (activity != null) {
            return activity.getClass();
        }

        return AppUtil.getLauncherActivity();
    }

    /**
     * Below API 24 the check is not available, so notifications are treated as enabled.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 24) {
            return mNotificationManager.areNotificationsEnabled();
        }

        return true;
    }
    
    /**
     * Extra keys read by onStartCommand; the string literals used there have the same values.
     */
    public static final String STATE_TITLE = "update_title";
    
    public static final String STATE_ICON = "update_icon";

    /**
     * stopForeground(true) only runs while in foreground, so the explicit cancel also removes a
     * notification posted by updateNotification when the service was not in foreground; 103 equals
     * NOTIFY_ID.
     */
    private void hideNotification() {
        this.safeStopForeground();
        if (this.mNotificationManager != null) {
            this.mNotificationManager.cancel(103);
        }
    }

    public class KeepAliveServiceLocalBinder extends Binder {
        public boolean isStartForeground() {
            return mIsStartForeground;
        }

        /**
         * When the service is already in foreground, safeStartForeground returns early. The stored
         * title and icon then show only once a notification is next posted, for example by
         * onStartCommand.
         */
        public void bringServiceToForeground(String contentTitle, int drawableID) {
            Log.d(TAG, "[bringServiceToForeground]: " + contentTitle);
            mNotificationTitle = contentTitle;
            mNotificationIcon = drawableID;
            prepareAndStartForeground();
        }

        public void stopForeground() {
            Log.d(TAG, "[stopForeground]: ");
            hideNotification();
        }

        public void safeStop() {
            Log.d(TAG, "[safeStop]");
            hideNotification();
            stopSelf();
        }
    }

    public IBinder onBind(Intent intent) {
        return new KeepAliveServiceLocalBinder();
    }

    public void onCreate() {
        // Starts with the application icon and an empty title, so the first foreground
        // notification has a small icon.
        mNotificationIcon = getApplicationContext().getApplicationInfo().icon;
        this.prepareAndStartForeground();
    }

    public void onDestroy() {
        LogUtil.i(TAG, "service onDestroy");
        this.hideNotification();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        this.hideNotification();
        this.stopSelf();
    }

    @SuppressLint({"WrongConstant"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the extras are read so the manager and channel exist for updateNotification.
        // Once the service is in foreground, this only builds a notification that
        // safeStartForeground ignores.
        this.prepareAndStartForeground();
        if (intent != null) {
            try {
                mNotificationTitle = intent.getStringExtra("update_title");
                // An intent without update_icon sets the icon to 0, and one without update_title
                // sets the title to null.
                mNotificationIcon = intent.getIntExtra("update_icon", 0);
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, "onStartCommand create notification exception!");
            }
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Invoked by the system when a foreground service of type fgsType runs past its time limit.
     * The service reports it to ForegroundServiceUtil, then leaves foreground and stops itself.
     */
    public void onTimeout(int startId, int fgsType) {
        LogUtil.i(TAG, "service onTimeout: " + fgsType);

        ForegroundServiceUtil.INSTANCE.handleServicesTimeout();

        super.onTimeout(startId, fgsType);
        this.hideNotification();
        this.stopSelf();
    }

    private void updateNotification() {
        if (this.hasNotificationPermission()) {
            Notification notification = this.prepareNotification();
            if (notification != null) {
                this.mNotificationManager.notify(103, notification);
            }
        }
    }

    @SuppressLint({"ObsoleteSdkInt"})
    @SuppressWarnings("ConstantConditions")
    private void prepareAndStartForeground() {
        int apiLevel = Build.VERSION.SDK_INT;
        if (this.mNotificationManager == null) {
            this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (apiLevel >= 26) {
                // Channel id and name are both DOWNLOAD_CHANNEL; notifications built for API 26
                // and above post to this channel.
                NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL, DOWNLOAD_CHANNEL, 2);
                this.mNotificationManager.createNotificationChannel(channel);
            }
        }

        // A failed build returns null, so it is retried once; if it fails again,
        // safeStartForeground logs and skips.
        Notification notification = this.prepareNotification();
        if (notification == null) {
            notification = this.prepareNotification();
        }

        this.safeStartForeground(NOTIFY_ID, notification);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"ObsoleteSdkInt"})
    private Notification prepareNotification() {
        int apiLevel = Build.VERSION.SDK_INT;

        Notification notification = null;
        try {
            Notification.Builder builder;
            if (apiLevel >= 26) {
                builder = new Notification.Builder(this, DOWNLOAD_CHANNEL);
            } else {
                builder = new Notification.Builder(this);
            }

            builder.setAutoCancel(true).setSmallIcon(this.mNotificationIcon).setContentTitle(this.mNotificationTitle);
            Class<?> clazz = this.getGameCurrentActivity();
            if (clazz != null) {
                Intent intent = new Intent(this, clazz);
                PendingIntent pendingIntent;
                // From API 23 the pending intent is immutable; every build uses request code 0
                // with the same target class.
                if (apiLevel >= 23) {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.setContentIntent(pendingIntent);
            }

            if (apiLevel >= 24) {
                // Groups the notification under game_keepAlive without making it a group summary.
                builder.setGroupSummary(false).setGroup("game_keepAlive");
            }

            notification = builder.build();
        } catch (Exception e) {
            LogUtil.d(TAG, "prepare notification exception, ple try it again!");
        }

        return notification;
    }

    /**
     * Does nothing when already in foreground or when no notification could be built. On API 34
     * and above the data sync service type is passed explicitly. Any throwable leaves
     * mIsStartForeground false, so the next call tries again.
     */
    private void safeStartForeground(int id, Notification notification) {
        if (mIsStartForeground) {
            return;
        }

        if (notification == null) {
            LogUtil.e(TAG, "notification is null to skip startForeground.");
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                this.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                this.startForeground(id, notification);
            }
            mIsStartForeground = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void safeStopForeground() {
        if (this.mIsStartForeground) {
            // The true argument also removes the foreground notification.
            this.stopForeground(true);
            this.mIsStartForeground = false;
        }
    }
}
