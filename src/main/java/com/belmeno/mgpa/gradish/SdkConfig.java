/*
 * Reads the SDK's enable flag and config domain from three sources: AppConfigManager,
 * LocalConfigManager and LocalConfig. Their load results are stored once, during class
 * initialization, in static flags. getConfig asks the v2, v1 and v3 sources in that order and
 * takes the first non-empty value before falling back to the default.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;

public final class SdkConfig {
    public static final SdkConfig INSTANCE = new SdkConfig();
    private static boolean v1Enabled = false;
    private static boolean v2Enabled = false;
    private static boolean v3Enabled = false;
    private static volatile boolean loaded = false;

    static {
        // This block comes after the static field initializers, so the flags that load sets are
        // not reset to false afterwards.
        INSTANCE.load();
    }

    private SdkConfig() {
    }

    /**
     * v2 takes priority over v1, and v3 is never consulted; the result is false when neither
     * loaded.
     */
    public final boolean isEnabled() {
        if (v2Enabled) {
            return LocalConfigManager.INSTANCE.isLogEnabled();
        } else if (v1Enabled) {
            return LocalConfig.INSTANCE.isDebugEnabled();
        }
        return false;
    }

    public final String getDefaultConfig() {
        return "";
    }

    public final String getConfig() {
        if (v2Enabled) {
            String res = LocalConfigManager.INSTANCE.getDomain();
            if (res != null && res.length() != 0) {
                return res;
            }
        }

        if (v1Enabled) {
            String res = LocalConfig.INSTANCE.getCloudUrl();
            if (res != null && res.length() != 0) {
                return res;
            }
        }

        if (v3Enabled) {
            String res = AppConfigManager.INSTANCE.getDomain();
            if (res != null && res.length() != 0) {
                return res;
            }
        }

        return getDefaultConfig();
    }

    public final synchronized void load() {
        try {
            // After a successful load, later calls return here without logging again.
            if (loaded) {
                return;
            }

            v3Enabled = AppConfigManager.INSTANCE.initialize();

            v2Enabled = LocalConfigManager.INSTANCE.loadLocalFile();

            v1Enabled = LocalConfig.INSTANCE.load();

            // Set only when all three loaders finish without exception. Otherwise a later load
            // call retries, and flags set before the failure keep their values.
            loaded = true;
        } catch (Exception e) {
            LogUtil.error("Failed to load sdk config", e);
        }

        LogUtil.print("load sdk config result, app: " + v3Enabled + ", v2: " + v2Enabled + ", v1: " + v1Enabled);
    }

    public final boolean getJsonFlag() throws JSONException {
        return LocalConfigManager.INSTANCE.isConfigValid();
    }
}
