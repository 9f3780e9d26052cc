package com.belmeno.mgpa.gradish;

public interface DownloadCallback {
    /**
     * Returns whether the downloaded data was taken.
     */
    boolean onDownloaded(DownloadResult result, String message);
}
