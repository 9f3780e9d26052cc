package com.belmeno.mgpa.gradish;

/**
 * Server environments. Both use the domain of the local SDK config (SdkConfig), so a debug build
 * points at whatever server that config names.
 */
public enum ServerEnv {
    Release,
    Staging;

    public String getUrl() {
        return SdkConfig.INSTANCE.getConfig();
    }
}
