/*
 * Wraps the BgPreDownloadManager singleton so the rest of the SDK can drive background
 * pre-downloads, with calls into the manager wrapped in try blocks that log failures. init must
 * succeed before start, startHotfix, stop, destroy, updateBgPreDownloadNewTask or isTasksAllFinish
 * do anything; until then they return early, and isTasksAllFinish reports true. The two query
 * methods and setCallbackImpl do not check that flag and go straight to the manager.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.gradish.SdkConstants;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class BgPreDownloadProxy {
    private static final String TAG =  SdkConstants.NAME + "BgDownloadProxy";

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile BgPreDownloadProxy mInstance;

    /**
     * Set only by a successful init and never reset, so a later failed init leaves it true.
     */
    private boolean isSDKUsable = false;

    public static BgPreDownloadProxy getInstance() {
        if (null == mInstance) {
            synchronized (BgPreDownloadProxy.class) {
                if (null == mInstance) {
                    mInstance = new BgPreDownloadProxy();
                }
            }
        }
        return mInstance;
    }

    /**
     * synchronized serialises concurrent inits; any exception, including one from converting role,
     * is logged and leaves isSDKUsable unchanged.
     */
    public synchronized void init(boolean isTest, String role, String dir) {

        try {
            PreDownloadConfig bgConfig = new PreDownloadConfig(
                    isTest,
                    dir,
                    0L,
                    "",
                    CtrlRole.toCtrlRole(role),
                    true);

            // 只在初始化成功时标记SDK可用
            if (BgPreDownloadManager.getInstance().init(bgConfig)) {
                isSDKUsable = true;
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: init fail by " + e.getMessage());
        }
    }

    /**
     * Non-cached query; any Throwable yields an empty string.
     */
    public String getBgPreDownload() {
        try {
            return BgPreDownloadManager.getInstance().queryTask(false);
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: getSummary fail by " + e.getMessage());
            return "";
        }
    }

    /**
     * Only NoClassDefFoundError is caught here, as when the download library is absent at runtime;
     * other exceptions reach the caller.
     */
    public String getBgPreDownloadFromCache() {
        try {
            return BgPreDownloadManager.getInstance().queryTask(true);
        } catch (NoClassDefFoundError e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: get cached summary fail by " + e.getMessage());
            return "";
        }
    }

    /**
     * Registers a new adapter on each call; each adapter owns its own BgPreDownloadCallbackImpl,
     * so notification state is not shared between registrations.
     */
    public void setCallbackImpl() {
        try {
            BgPreDownloadManager.getInstance().setBgPreDownloadCallback(new IBgPreDownloadCallback() {

                final BgPreDownloadCallbackImpl mWrapper = new BgPreDownloadCallbackImpl();

                @Override
                public void notifyCurrentBgDownloadInfo(String content) {
                    mWrapper.notifyCurrentBgDownloadInfo(content);
                }

                @Override
                public void onTotalProgressChange(int totalProgress) {
                    mWrapper.onTotalProgressChange(totalProgress);
                }

                @Override
                public void reportInGamePreDownload(HashMap<String, String> params) {
                    mWrapper.reportInGamePreDownload(params);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: setCallbackImpl fail by " + e.getMessage());
        }
    }

    public void updateBgPreDownloadNewTask() {
        try {
            if (isSDKUnavailable()) {
                return;
            }
            BgPreDownloadManager.getInstance().updateTask();
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: updateTask fail by " + e.getMessage());
        }
    }

    /**
     * Logs at debug level on each rejected call and returns true while init has not succeeded.
     */
    private boolean isSDKUnavailable() {
        if (!isSDKUsable) {
            LogUtil.d(TAG, "[checkSDKUsable]: BgPreDownload SDK is unusable.");
            return true;
        }
        return false;
    }

    /**
     * Returns true when nothing can still run: the SDK is unusable, there is no job or no file
     * task, every task is COMPLETE or FAILED, or an exception occurred. For example, tasks in
     * COMPLETE and FAILED give true, while one task in any other status gives false.
     */
    public boolean isTasksAllFinish() {
        try {
            if (isSDKUnavailable()) {
                return true;
            }
            PreDownloadJobInfo jobInfo = BgPreDownloadManager.getInstance().getTasks();
            if (null == jobInfo) {
                return true;
            }

            List<PreDownloadJobInfo.PreDownloadPkgInfo> downloadPkgInfos = jobInfo.fileTasks;

            if (null == downloadPkgInfos || downloadPkgInfos.isEmpty()) {
                return true;
            }

            for (PreDownloadJobInfo.PreDownloadPkgInfo bgPkg : downloadPkgInfos) {
                if (bgPkg.status != PreDownloadPkg.DownloadStatus.COMPLETE
                        && bgPkg.status != PreDownloadPkg.DownloadStatus.FAILED) {
                    return false;
                }
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: isTaskFinish fail by " + e.getMessage());
        }
        return true;
    }

    public void start() {
        try {
            if (isSDKUnavailable()) {
                return;
            }
            BgPreDownloadManager.getInstance().start();
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: start fail by " + e.getMessage());
        }
    }

    public void startHotfix(String downloadId) {
        try {
            if (isSDKUnavailable()) {
                return;
            }
            BgPreDownloadManager.getInstance().startHotfix(downloadId);
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: start fail by " + e.getMessage());
        }
    }

    public void stop() {
        try {
            if (isSDKUnavailable()) {
                return;
            }
            BgPreDownloadManager.getInstance().stop();
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: stop fail by " + e.getMessage());
        }
    }

    /**
     * destroy does not clear isSDKUsable, so later calls still reach the manager.
     */
    public void destroy() {
        try {
            if (isSDKUnavailable()) {
                return;
            }
            BgPreDownloadManager.getInstance().destroy();
        } catch (Throwable e) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: destroy fail by " + e.getMessage());
        }
    }
}
