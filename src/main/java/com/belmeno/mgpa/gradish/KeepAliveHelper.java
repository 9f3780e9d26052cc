/*
 * Keeps a foreground notification service running for the app, using a title and drawable name
 * supplied as JSON. startKeepAlive checks the keep-alive switch, applies the icon and title, then
 * calls updateNotification. On Android O and later, that method binds the service, and once the
 * connection delivers the binder the service is started in the foreground; later calls restart or
 * promote the already bound service. A shared foreground-service timeout is checked before binding
 * and on connection, and the listener registered in getInstance unbinds and stops the service once
 * the allowed duration passes. binder, title and iconId are the state shared by all these paths.
 */
package com.belmeno.mgpa.gradish;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belmeno.mgpa.download.KeepAliveService;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundServiceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import org.json.JSONObject;

public class KeepAliveHelper implements ForegroundServiceUtil.OnForegroundServiceTimeoutListener {
    public static final String TAG = SdkConstants.NAME + "_KeepAliveHelper";
    private static volatile KeepAliveHelper instance = null;

    private KeepAliveService.KeepAliveServiceLocalBinder binder;
    private String title = "";
    /**
     * Defaults to the application's own launcher icon until a valid drawable name is applied.
     */
    private int iconId = AppUtil.getAppContext().getApplicationInfo().icon;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to the main thread after startForegroundService, so the bound service moves itself to
     * the foreground with the current title and icon; it does nothing if the connection dropped in
     * the meantime.
     */
    private final Runnable bringToForegroundTask = new Runnable() {
        @Override
        public void run() {
            if (binder != null) {
                binder.bringServiceToForeground(title, iconId);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Checked again here because time passes between bindService and this callback; on
            // timeout the connection is dropped before any binder is stored.
            if (ForegroundServiceUtil.INSTANCE.checkDataSyncTimeout()) {
                LogUtil.e(TAG, "[onServiceConnected]: Foreground service timeout, don't start KeepAliveService");
                AppUtil.getAppContext().unbindService(this);
                return;
            }
            // Reads the timeout duration from the cloud config each time the service connects; a
            // missing section keeps the current duration.
            FgServiceConfig fgServiceConfig = ConfigManager2.getInstance().cloudConfig.fgServiceConfig;
            if (fgServiceConfig != null) {
                ForegroundServiceUtil.INSTANCE.setTimeoutDuration(fgServiceConfig.getTimeoutMillis());
            }
            if (service == null) {
                return;
            }
            try {
                // The cast relies on the service returning its local binder in this process; a
                // ClassCastException is caught and logged, leaving binder null.
                binder = (KeepAliveService.KeepAliveServiceLocalBinder) service;
                Context context = AppUtil.getAppContext();
                Intent intent = new Intent(context, KeepAliveService.class);
                intent.putExtra("update_icon", iconId);
                intent.putExtra("update_title", title);
                // Below O the connection only records the binder; the service is then started by
                // startService in updateNotification instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                    binder.bringServiceToForeground(title, iconId);
                }
            } catch (Exception e) {
                LogUtil.error("[onServiceConnected]: ", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes the next updateNotification bind again rather than call a
            // lost binder.
            binder = null;
        }
    };

    @Override
    public void onForegroundServiceTimeout() {
        LogUtil.e(TAG, "onForegroundServiceTimeout");
        if (binder != null) {
            AppUtil.getAppContext().unbindService(serviceConnection);
            binder.safeStop();
            binder = null;
        }
    }

    /**
     * On O and later it takes one of three paths: bind when no binder is held (the connection
     * callback then starts the service); start the service and post the foreground task when bound
     * but not yet in the foreground; or start it again only to deliver the new icon and title
     * extras.
     */
    private void updateNotification() {
        try {

            // On timeout, a bound service is torn down the same way as in
            // onForegroundServiceTimeout, and nothing is started.
            if (ForegroundServiceUtil.INSTANCE.checkDataSyncTimeout()) {
                LogUtil.e(TAG, "[realUpdateNotification]: Foreground service timeout, don't start KeepAliveService");
                if (binder != null) {
                    AppUtil.getAppContext().unbindService(serviceConnection);
                    binder.safeStop();
                    binder = null;
                }
                return;
            }

            Context context = AppUtil.getAppContext();
            Intent intent = new Intent(context, KeepAliveService.class);
            intent.putExtra("update_icon", iconId);
            intent.putExtra("update_title", title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (binder == null) {
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else if (!binder.isStartForeground()) {
                    context.startForegroundService(intent);
                    mainHandler.post(bringToForegroundTask);
                } else {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            LogUtil.error("[realUpdateNotification]: run exception! ", e);
        }

    }

    /**
     * Returns early when the keep-alive switch is off, matching startKeepAlive, which never binds
     * in that case. Unbinding a connection that was never bound raises an exception, which is
     * caught and logged here.
     */
    public void stopKeepAlive() {
        try {
            if (!ConfigManager2.getInstance().switchConfig.keepAliveSwitch) {
                LogUtil.d(TAG, "[stopKeepAlive]: func is closed.");
                return;
            }
            if (binder != null) {
                binder.stopForeground();
            }
            AppUtil.getAppContext().unbindService(serviceConnection);
            binder = null;
        } catch (Exception e) {
            LogUtil.error("[stopKeepAlive]: stop exception.", e);
        }

    }

    /**
     * Double-checked locking on the volatile field creates a single instance and registers it as
     * the timeout listener once.
     */
    public static KeepAliveHelper getInstance() {
        if (instance == null) {
            synchronized (KeepAliveHelper.class) {
                if (instance == null) {
                    instance = new KeepAliveHelper();
                    ForegroundServiceUtil.INSTANCE.addDataSyncTimeoutListener(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Expects JSON such as {"title":"Loading","resId":"ic_load"}. An empty title or resId keeps
     * the value applied earlier, and malformed JSON is caught and logged.
     */
    public void startKeepAlive(String params) {
        try {
            if (!ConfigManager2.getInstance().switchConfig.keepAliveSwitch) {
                LogUtil.w(TAG, "[startKeepAlive]: func is closed.");
                return;
            }
            if (params == null || params.isEmpty()) {
                LogUtil.e(TAG, "[startKeepAlive]: params is null or empty");
                return;
            }
            JSONObject param = new JSONObject(params);
            String title = param.optString("title", "");
            String updateIcon = param.optString("resId", "");
            LogUtil.d(TAG, "[startKeepAlive]: title=" + title + ", resId=" + updateIcon);
            applyIconAndTitle(title, updateIcon);
            updateNotification();
        } catch (Exception e) {
            LogUtil.error("[startKeepAlive]: run exception: ", e);
        }

    }

    private void applyIconAndTitle(String title, String updateIcon) {
        // Looks the trimmed name up as a drawable in the app's own package; getIdentifier returns
        // 0 for an unknown name, so the previous icon stays in use.
        if (!StringUtil.isNullChar(updateIcon)) {
            int id = AppUtil.getAppContext().getResources().getIdentifier(updateIcon.trim(), "drawable",
                    AppUtil.getAppContext().getPackageName());
            if (id != 0) {
                iconId = id;
            } else {
                LogUtil.e(TAG, " updateIcon is not found: " + updateIcon);
            }
        }

        if (!StringUtil.isNullChar(title)) {
            this.title = title;
        }

    }

}
