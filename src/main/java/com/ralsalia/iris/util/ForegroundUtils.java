/*
 * Tracks which app package is in the foreground by observing resumed-activity changes and passing
 * them on to a Callback, an optional DispatchSpecialSenceHelper and an optional CurrentPKGListner.
 * registerActivityStatusObserver stores the callback and subscribes this object. Each
 * onResumedActivityChanged call first drops intercepted events and then notifies the helper. It
 * then resolves the package from the top task's base activity, unless the package or class is
 * exempt, and calls the callback only when that package differs from the last one or the class is
 * in the special list. The last package is kept in prePkg, and setPrePkg reports it to the package
 * listener.
 */
package com.ralsalia.iris.util;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import tct.app.ActivityStatusObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief Listener foreground process <br/>
 *        Listens for resumed activity changes through
 *        registerActivityStatusObserver() <br/>
 */
public class ForegroundUtils implements ActivityStatusObserver {
    /**
     * @brief Callback to listen foreground
     */
    public interface Callback {
        /**
         * @param process
         *            Process that upcoming to foreground
         * @param activity
         *            Resumed activity class
         * @param uid
         *            The uid of this process
         */
        @SuppressWarnings("unused")
        void onUidToForeground(String process, String activity, int uid);
    }

    /**
     * Called from setPrePkg on every event that gets past the callback null check, so it also
     * hears repeats of an unchanged package.
     */
    public interface CurrentPKGListner {
        void onChangePKG(String cls);
    }

    private final String TAG = "iris@ForegroundUtils";
    private ActivityManager mActivityManager;

    /**
     * Classes whose resume fires the callback even when the resolved package equals the previous
     * one.
     */
    private static ArrayList<String> mLooksForegroundSpecialClz = new ArrayList<>();

    /**
     * Packages and classes for which the running-task lookup is skipped, so the resumed package is
     * reported as given.
     */
    private static List<String> mNotCheckTaskPkg = new ArrayList<>();
    private static List<String> mNotCheckTaskClz = new ArrayList<>();
    static {
        mNotCheckTaskPkg.add("com.ralsalia.iris");
        mNotCheckTaskPkg.add("com.tclhz.gallery");

        mNotCheckTaskClz.add("com.android.systemui.pip.phone.PipMenuActivity");
        mNotCheckTaskPkg.add("com.tcl.android.launcher");

        mLooksForegroundSpecialClz.add("com.tcl.android.wallpaper.livepicker.LocalLiveWallpaperPreview");
    }

    private IActivityManager mIActivityManager;
    private Callback mForegroundCallbacks;
    private final Object mLock = new Object();
    private DispatchSpecialSenceHelper mDispatchSpecialSenceHelper;

    private CurrentPKGListner mCurrentPKGListner;

    /**
     * Last resolved foreground package. It is only updated once a Callback is registered, because
     * onResumedActivityChanged returns earlier otherwise.
     */
    private String prePkg = null;
    private String preCls = null;
    /**
     * Package to class pairs whose resume events are dropped before any listener is notified.
     */
    private static Map<String, String> mInterceptPkgCls = new HashMap<>();
    static {
        mInterceptPkgCls.put("com.android.settings", "com.android.settings.deviceinfo.UsbModeChooserActivity");
    }

    /**
     * The callback is stored and true is returned even if subscribing throws; such a failure
     * appears only in the log.
     */
    public boolean registerActivityStatusObserver(Callback callback) {
        try {
            mIActivityManager = ActivityManagerNative.getDefault();
            ActivityStatusObserver.registerActivityStatusObserver(this);
        } catch (Exception e) {
            Log.e(TAG, "ForegroundUtils: registerActivityStatusObserver fail");
        }

        synchronized (mLock) {
            mForegroundCallbacks = callback;
        }
        return true;
    }

    public void unregisterActivityStatusObserver() {
        try {
            ActivityStatusObserver.unregisterActivityStatusObserver(this);
        } catch (Exception e) {
            Log.e(TAG, "ForegroundUtils: unregisterActivityStatusObserver fail");
        }
    }

    /**
     * @brief Create listener
     */
    public ForegroundUtils(Context context) {

        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void onResumedActivityChanged(String pkgname, String cls, int uid) {
        // Drop repeats and mapped pairs before the helper or callback sees them.
        if (interceptChangeResumeActivity(pkgname,cls,uid)){
            return;
        }
        if (mDispatchSpecialSenceHelper != null) {
            mDispatchSpecialSenceHelper.onDispatchUidForeGround(pkgname, cls, uid);
        }
        if (mForegroundCallbacks == null) {
            return;
        }
        // Default to the resumed package; it is also kept if the task query throws or returns an
        // empty list, since get(0) then throws into the same catch.
        String topActivities = pkgname;
        if (!mNotCheckTaskPkg.contains(pkgname) && !mNotCheckTaskClz.contains(cls)) {
            try {
                // Only the most recent task is needed; its base activity names the package that
                // owns the task, which can differ from the resumed activity's package.
                List<ActivityManager.RunningTaskInfo> runningTasks = mIActivityManager.getTasks(1);
                topActivities = runningTasks.get(0).baseActivity.getPackageName();
            } catch (Exception e) {
                // ignore it temporarily
            }
        }

        // Example: prePkg is "a" and the top task resolves to "b", so prePkg becomes "b" and the
        // callback fires; a second event still resolving to "b" fires only for a special class.
        if (!TextUtils.isEmpty(topActivities) && !topActivities.equals(prePkg)) {
            //Foreground process changed, update pre process data and notify to client
            setPrePkg(topActivities);
            mForegroundCallbacks.onUidToForeground(getPrePkg(), cls, uid);
        } else {
            //map cls
            setPrePkg(topActivities);
            if (mLooksForegroundSpecialClz.contains(cls)) {
                mForegroundCallbacks.onUidToForeground(getPrePkg(), cls, uid);
            }
        }
    }

    /**
     * An unmapped package gives a null lookup, so the second test then matches only a null class.
     */
    private boolean interceptChangeResumeActivity(String pkgname, String cls, int uid) {
        if (TextUtils.equals(pkgname, prePkg) && TextUtils.equals(cls, preCls)){
            return true;
        }
        return TextUtils.equals(cls,mInterceptPkgCls.get(pkgname));
    }

    private void setPrePkg(String pkg) {
        prePkg = pkg;
        if (mCurrentPKGListner != null) {
            mCurrentPKGListner.onChangePKG(prePkg);
        }
    }

    private String getPrePkg() {
        return prePkg;
    }

    public void setmCurrentPKGListner(CurrentPKGListner pKGListner) {
        mCurrentPKGListner = pKGListner;
    }
    public String getCurrentPkg(){
        return  prePkg;
    }

    public void onScreenOff() {
    }

    public void setmDispatchSpecialSenceHelper(DispatchSpecialSenceHelper mDispatchSpecialSenceHelper) {
        this.mDispatchSpecialSenceHelper = mDispatchSpecialSenceHelper;
    }

}
