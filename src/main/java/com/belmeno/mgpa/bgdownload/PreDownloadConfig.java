package com.belmeno.mgpa.bgdownload;

public class PreDownloadConfig {
    /**
     * Asks the server for its test tasks.
     */
    public final boolean isTest;
    public final String downloadDir;
    /**
     * Free external storage, in bytes, that downloads leave; 0 for no limit.
     */
    public final long minFreeSpace;
    /**
     * The task server; empty for the SDK server.
     */
    public final String serverUrl;
    public final CtrlRole role;
    public final boolean notifyProgress;

    public PreDownloadConfig(boolean isTest, String downloadDir, long minFreeSpace, String serverUrl, CtrlRole role, boolean notifyProgress) {
        this.isTest = isTest;
        this.downloadDir = downloadDir;
        this.minFreeSpace = minFreeSpace;
        this.serverUrl = serverUrl;
        this.role = role;
        this.notifyProgress = notifyProgress;
    }
}
