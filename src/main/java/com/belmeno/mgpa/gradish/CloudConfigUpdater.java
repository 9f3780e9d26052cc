/*
 * Listens for scene key-value events and, when the main UI or a scene-load scene is reported,
 * downloads the cloud control config and passes it to ConfigParser, then may refresh background
 * pre-download tasks. Two static fields throttle the downloads and are shared by every instance.
 * Without a config location, attempts come more than 30 seconds apart and stop after a few tries.
 * With one, a refresh runs at most once a day.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.download.BgPreDownloadProxy;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

/**
 * 更新云控配置的触发类，在主界面或场景加载时触发下载
 */

public class CloudConfigUpdater implements ConfigEventListener {

    /**
     * Seconds since the epoch of the last download attempt; starting at 0 makes the first check
     * pass at once.
     */
    public static long lastAttemptTime = 0;
    /**
     * Both branches increment this, so daily refreshes also count toward the retry limit used when
     * no config location exists.
     */
    public static long attemptCount = 0;

    public CloudConfigUpdater() {

    }

    @Override
    public void onFloatArray(int key, float[] values) {
        //云控类更新的时候，可能并不需要浮点数接口的回调
    }

    @Override
    public void onHashMap(HashMap map) {

    }

    @Override
    public void onKeyValue(int key, String value) {
        // value must be non-null whenever key is the scene key, since equals is called on it.
        if ((key == KogKey.SCENE.getKey()) && ((value.equals(SceneID.MAIN_UI.getSceneID()) || value.equals(SceneID.SCENE_LOAD.getSceneID())))) {
            checkAndUpdateConfig();

            // Runs on every matching scene event, after the config check and without its own
            // throttle.
            if (DataRecorder.isBgPreDownloadFuncOpen()) {
                LogUtil.debug("updateBgPreDownloadNewTask is doing ");
                BgPreDownloadProxy.getInstance().updateBgPreDownloadNewTask();
            }
        }
    }

    private void checkAndUpdateConfig() {
        // Whole seconds, the same unit as lastAttemptTime and the 30-second and one-day
        // thresholds.
        long currentTime = System.currentTimeMillis() / 1000;
        if (ConfigManager2.getInstance().configLocationPath == null) {
            // 没有配置时，每30秒重试一次，最多重试数次
            if (currentTime - lastAttemptTime > 30 && attemptCount <= 3) {
                // The check above lets attempts through while attemptCount is 0, 1, 2 or 3, so at
                // most four downloads start while no config location exists. The time is stored
                // before the download starts, so a failed attempt still waits out the next 30
                // seconds.
                lastAttemptTime = System.currentTimeMillis() / 1000;
                attemptCount++;
                CloudConfigDownloader downloader = new CloudConfigDownloader(CloudConfigDownloader.DownloadSource.CloudContrl);
                downloader.download(new DownloadCallback() {
                    @Override
                    public boolean onDownloaded(DownloadResult result, String message) {
                        // The callback returns true only when the result is VMP_SUCCESS, the
                        // message is non-null and parsing it also yields VMP_SUCCESS.
                        if (result != DownloadResult.VMP_SUCCESS) {
                            LogUtil.error("download config failed, result: " + result.getCode());
                            return false;
                        }
                        if (message == null) {
                            LogUtil.error("download config failed, data is null.");
                            return false;
                        }
                        ConfigParser parser = new ConfigParser();
                        return parser.parse(message) == DownloadResult.VMP_SUCCESS;
                    }
                });
            }
        } else {
            // 已有配置时，每天更新一次
            if (currentTime - lastAttemptTime > 24 * 60 * 60) {
                // 24 * 60 * 60 is 86400 seconds, so a refresh needs more than one day since the
                // last attempt of either branch.
                lastAttemptTime = System.currentTimeMillis() / 1000;
                attemptCount++;
                CloudConfigDownloader downloader = new CloudConfigDownloader(CloudConfigDownloader.DownloadSource.CloudContrl);
                downloader.download(new DownloadCallback() {
                    @Override
                    public boolean onDownloaded(DownloadResult result, String message) {
                        if (result != DownloadResult.VMP_SUCCESS) {
                            LogUtil.error("download config failed, result: " + result.getCode());
                            return false;
                        }
                        if (message == null) {
                            LogUtil.error("download config failed, data is null.");
                            return false;
                        }
                        ConfigParser parser = new ConfigParser();
                        return parser.parse(message) == DownloadResult.VMP_SUCCESS;
                    }
                });

            }
        }
    }
}
