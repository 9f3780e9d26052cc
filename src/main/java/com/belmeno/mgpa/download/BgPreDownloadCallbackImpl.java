/*
 * Turns background pre-download events into SDK callbacks and beacon reports. Progress changes
 * show or hide a notification through CallbackDispatcher under a fixed key, but only while
 * bgPreDownloadConfig exists and has notifyEnabled set; isShowingNotfify makes the hide callback
 * fire only after a show. Pending-download info is posted only while callbacks are open, and
 * in-game pre-download reports are tagged with the current scene id.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.gradish.BeaconReporter;
import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.CallbackEvent;
import com.belmeno.mgpa.gradish.ConfigManager2;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;

class BgPreDownloadCallbackImpl {

    private boolean isShowingNotfify = false;
    /**
     * Show and hide post to this same key; the progress string, 0 to 99 for show and anything else
     * for hide, is the only difference the receiver sees.
     */
    private int tmpBgPreDownloadNotifyKey = -75; // 主动通知使用的回调key

    private void hideNotification(int totalProgress) {
        if (isBgPreDownloadConfigInvalid()) {
            return;
        }

        if (!ConfigManager2.getInstance().config.bgPreDownloadConfig.notifyEnabled) {
            return;
        }

        if (isShowingNotfify) {
            isShowingNotfify = false;
            CallbackDispatcher.getInstance().notifyCallback(tmpBgPreDownloadNotifyKey, String.valueOf(totalProgress));
        }
    }

    private boolean isBgPreDownloadConfigInvalid() {
        return ConfigManager2.getInstance().config.bgPreDownloadConfig == null;
    }

    private void showNotification(int totalProgress) {
        if (isBgPreDownloadConfigInvalid()) {
            return;
        }

        if (!ConfigManager2.getInstance().config.bgPreDownloadConfig.notifyEnabled) {
            return;
        }

        isShowingNotfify = true;
        CallbackDispatcher.getInstance().notifyCallback(tmpBgPreDownloadNotifyKey, String.valueOf(totalProgress));
    }

    /**
     * 待下载信息
     */
    public void notifyCurrentBgDownloadInfo(String content) {
        if (!DataRecorder.isCallbackFucOpen()) {
            return;
        }
        CallbackEvent event = new CallbackEvent(CallbackKey.VACANT_DOWNLOAD, content);
        CallbackDispatcher.getInstance().postCallback(event);
    }

    /**
     * 下载进度0-99时展示通知，其他进度时隐藏通知
     */
    public void onTotalProgressChange(int totalProgress) {
        // For example, 99 shows the notification, while 100 or -1 hides it, and the hide fires
        // only if a notification is showing.
        if (totalProgress >= 0 && totalProgress <= 99) {
            showNotification(totalProgress);
        } else {
            hideNotification(totalProgress);
        }
    }

    /**
     * 拦截埋点上报，并且添加scenesID
     * @param params 埋点数据
     */
    public void reportInGamePreDownload(HashMap<String, String> params) {
        // Changes the caller's map in place, overwriting any existing scenesID.
        params.put("scenesID", DataRecorder.getCurrentSceneId());

        BeaconReporter.report(BeaconEvent.VMP_IN_GAME_PRE_DOWNLOAD, params);
    }

    /**
     * 任务拉取成功
     */
    public void onFetchTaskSuccess() {
    }
}
