/*
 * Holds the app lists that decide whether iris features apply to a package: games,
 * launcher-visible packages, the multimedia and reading-mode whitelists, and several lists read
 * from resource string arrays. getInstance lazily creates one shared instance. initList fills most
 * lists on a background thread, so queries made before it finishes see empty lists or null
 * whitelists and return false. The game and launcher lists are static and rebuilt on every
 * initList run. The resource-backed instance lists are loaded only while empty.
 */
package com.ralsalia.iris.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.ralsalia.iris.App;
import com.ralsalia.iris.apps.IrisDisplayList;
import com.vng.pubgmobile.R;

import java.util.ArrayList;
import java.util.List;

import tct.scene.SceneRecognitionManager;

/**
 * Manager all app lists for iris only
 */
public class IrisAppListManager {

    /**
     * Built by initDefaultGameList from three sources. Only the scene-recognition entries are
     * checked for duplicates.
     */
    public static List<String> mGameList = new ArrayList<>();
    /**
     * Launcher-visible packages plus three fixed names placed at the front, with this app's own
     * package taken out.
     */
    public static List<String> allLookUpApp = new ArrayList<>();
    public ArrayList<String> mHWNoLayerWhiteList = new ArrayList<>();
    public List<String> mSmartKeyBlackList = new ArrayList<>();
    public List<String> mVideoNotificationBlackList = new ArrayList<>();
    private static IrisAppListManager INSTANCE;
    private IrisDisplayList mMultimediaEnhancementList;
    private IrisDisplayList mReadingmodeList;
    // package names that need a special hdr config for their scene
    private static List<String> mSpecialSenceHdrEnhanceList = new ArrayList<>();
    static {
        mSpecialSenceHdrEnhanceList.add("com.tencent.qqlive");
        mSpecialSenceHdrEnhanceList.add("com.google.android.youtube");
    }

    private List<String> mDefaultMultimediaEnhancementList = new ArrayList<>();

    private IrisAppListManager() {
    }

    public static IrisAppListManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IrisAppListManager();
        }
        return INSTANCE;
    }

    public static boolean inSpecialSenceHdrEnhance(String packageName) {
        return mSpecialSenceHdrEnhanceList.contains(packageName);
    }

    /**
     * Check the package name is in the reading mode whitelist
     */
    public boolean isReadingModeApplication(String packageName) {
        // Null until the background thread in initList creates it.
        if (mReadingmodeList != null) {
            return mReadingmodeList.inWhitelist(packageName);
        }
        return false;
    }

    /**
     * Check the packageName is Support or not Support for Iris
     */
    public boolean isSupportApplication(String packageName, String name) {
        boolean isSupport = false;
        if ("image/*".equals(name)) {
            boolean mInWhitelist = false;
            if (mMultimediaEnhancementList != null) {
                mInWhitelist = mMultimediaEnhancementList.inWhitelist(packageName);
            }
            boolean mInDefaultWhiteList = mDefaultMultimediaEnhancementList.contains(packageName);
            if (mInWhitelist || mInDefaultWhiteList) {
                isSupport = true;
            }
        } else {
            // An empty game list, for instance before initList has run, makes every non-image
            // query false.
            if (mGameList.size() == 0)
                return false;
            if ("game".equals(name)) {
                isSupport = mGameList.contains(packageName);
            }
        }
        return isSupport;
    }

    public void initSmartKeyBlackList(Context mContext) {

        // Skip when already filled, so repeated calls neither reread the resources nor add
        // duplicates.
        if (mSmartKeyBlackList.size() != 0) {
            return;
        }
        Resources resources = mContext.getResources();
        CharSequence[] strs = resources.getTextArray(R.array.smartkey_open_iris_black_list);
        for (CharSequence str : strs) {
            mSmartKeyBlackList.add(str.toString());
        }
    }

    public void initVideoNotificationBlackList(Context mContext) {

        if (mVideoNotificationBlackList.size() != 0) {
            return;
        }
        Resources resources = mContext.getResources();
        CharSequence[] strs = resources.getTextArray(R.array.video_notification_black_list);
        for (CharSequence str : strs) {
            mVideoNotificationBlackList.add(str.toString());
        }
    }

    public boolean isInSmartKeyBlackList(String currentRecentPkgName) {
        return mSmartKeyBlackList.contains(currentRecentPkgName);
    }

    public boolean isInVideoNotification(String currentRecentPkgName) {
        return mVideoNotificationBlackList.contains(currentRecentPkgName);
    }

    /**
     * Runs every load off the calling thread and returns at once. The order inside the thread
     * matters, because the default image list writes into the multimedia whitelist.
     */
    public void initList(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                mMultimediaEnhancementList = new IrisDisplayList(context, new Handler(
                        context.getMainLooper()), "iris_multimedia_enhancement");
                mMultimediaEnhancementList.init();

                mReadingmodeList = new IrisDisplayList(context, new Handler(context.getMainLooper()), "iris_readingmode");
                mReadingmodeList.init();

                // Must follow creation of mMultimediaEnhancementList, because
                // initDefaultSupportList calls addDefault on it.
                initDefaultSupportList(context, "image/*");

                initAllLauncherPackages(context);

                initDefaultGameList(context);

                initHwNoLayerList(context);
                initSmartKeyBlackList(context);
                initVideoNotificationBlackList(context);
                initDefaultMultimediaEnhancement(context);

            }

        }).start();

    }

    private void initDefaultMultimediaEnhancement(Context mContext) {
        // Cleared first, so each initList run replaces this list rather than appending to it.
        mDefaultMultimediaEnhancementList.clear();
        Resources resources = mContext.getResources();
        CharSequence[] strs = resources.getTextArray(R.array.multimedia_enhancement_default_whitelist);
        for (CharSequence str : strs) {
            mDefaultMultimediaEnhancementList.add(str.toString());
        }
    }

    private void initHwNoLayerList(Context mContext) {
        if (mHWNoLayerWhiteList.size() != 0) {
            return;
        }
        Resources resources = mContext.getResources();
        CharSequence[] strs = resources.getTextArray(R.array.hwdecoder_nolayer_whitelist);
        for (CharSequence str : strs) {
            mHWNoLayerWhiteList.add(str.toString());
        }
    }

    private void initDefaultSupportList(Context context, String type) {
        PackageManager pm;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(type);
        pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null && list.size() != 0) {
            for (ResolveInfo info : list) {
                if ("image/*".equals(type)) {
                    if (App.isDebug) {
                        Log.d("IrisAppListManager", "add image app name = " + info.activityInfo.packageName);
                    }
                    mMultimediaEnhancementList.addDefault(info.activityInfo.packageName);
                }

            }
        }
    }

    /**
     * Combines installed apps whose category is CATEGORY_GAME, the resource game array and the
     * game list from SceneRecognitionManager.
     */
    private static void initDefaultGameList(Context context) {
        mGameList.clear();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
        int size = installedApplications.size();
        for (int i = 0; i < size; i++) {
            ApplicationInfo app = installedApplications.get(i);
            // Logs every installed package and its category whatever the value of App.isDebug.
            Log.e("IrisAppListManager", "NAME = " + app.packageName + " &&  category = " + app.category);
            if (app.category == ApplicationInfo.CATEGORY_GAME) {
                if (App.isDebug) {
                    Log.d("IrisAppListManager", "mGmameList add app name = " + app.packageName);
                }
                mGameList.add(app.packageName);
            }
        }

        // Check game list from resources
        Resources resources = context.getResources();
        CharSequence[] strs = resources.getTextArray(R.array.china_support_game_list);
        for (CharSequence str : strs) {
            mGameList.add(str.toString());
        }
        // Only these entries are checked with contains, so a package found both by category and in
        // the resource array appears twice.
        List<String> installGameList = SceneRecognitionManager.getInstance().getInstallGameList();
        for (int i = 0; i < installGameList.size(); i++) {
            if (!mGameList.contains(installGameList.get(i))) {
                mGameList.add(installGameList.get(i));
            }
        }
    }

    /**
     * Lists each package with an ACTION_MAIN activity in CATEGORY_LAUNCHER, one entry per
     * activity.
     */
    private static void initAllLauncherPackages(Context mContext) {
        allLookUpApp.clear();
        List<String> mLookForegroundWhiteList = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = mContext.getPackageManager();

        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : apps) {
            if (App.isDebug) {
                Log.d("IrisAppListManager", "add LauncherPackage= " + info.activityInfo.packageName);
            }
            allLookUpApp.add(info.activityInfo.packageName);

        }
        // Each add(0, ...) inserts at the front, so the three names end up in reverse order: the
        // last one added comes first, ahead of the queried packages.
        allLookUpApp.add(0, "com.tcl.android.launcher");
        allLookUpApp.add(0, "com.android.systemui");
        allLookUpApp.add(0, "com.ralsalia.simplelauncher");
        // This app's own package is excluded from the lookup list.
        if (allLookUpApp.contains("com.ralsalia.iris")) {
            allLookUpApp.remove("com.ralsalia.iris");
        }
    }

}
