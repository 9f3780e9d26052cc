package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

/**
 * Holds the cloud config's store file probe settings; probing is on with the predownFileCheck
 * switch.
 */
public class PreDownloadController {
    private static final PreDownloadController instance = new PreDownloadController();
    private volatile ProbeConfig probeConfig;

    public static PreDownloadController getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return DataRecorder.isPredownloadFileCheckOpen();
    }

    public ProbeConfig getProbeConfig() {
        return probeConfig;
    }

    void setProbeConfig(ProbeConfig probeConfig) {
        this.probeConfig = probeConfig;
    }
}
