package com.belmeno.mgpa.bgdownload;

import java.util.HashMap;

public interface IBgPreDownloadCallback {
    /**
     * The task list (PreDownloadJobInfo JSON) after new tasks arrived.
     */
    void notifyCurrentBgDownloadInfo(String content);

    /**
     * 0-99 while downloading, 100 when all finished, -1 when stopped by a failure.
     */
    void onTotalProgressChange(int totalProgress);

    void reportInGamePreDownload(HashMap<String, String> params);
}
