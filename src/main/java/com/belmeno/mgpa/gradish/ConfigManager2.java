package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;

/**
 * The cloud config in force. It starts from the cached file of the last download, if any;
 * ConfigParser fills it from each new download.
 */
public class ConfigManager2 {
    private static volatile ConfigManager2 instance = null;

    /**
     * The cached config file, null while no config has been loaded.
     */
    public volatile String configLocationPath = null;
    public final Config config = new Config();
    public final CloudConfig cloudConfig = new CloudConfig();
    public final SwitchConfig switchConfig = new SwitchConfig();
    public final LocalSettings localConfig = new LocalSettings();
    public final RemoteConfig remoteConfig = new RemoteConfig();

    public static class Config {
        public KeyFilter dataForwardFilter;
        public ReportConfig reportConfig;
        public SceneConfig sceneConfig = SceneConfig.create();
        public BgPreDownloadConfig bgPreDownloadConfig;
        public boolean funcOpen;
        public boolean turboRxEnable;
    }

    public static class BgPreDownloadConfig {
        public boolean notifyEnabled;
    }

    /**
     * Also the config text itself, empty until a config is loaded.
     */
    public static class CloudConfig implements CharSequence {
        volatile String text = "";
        public FgServiceConfig fgServiceConfig;
        public VendorConfig vendorConfig;
        public ChannelList vendorListConfig;
        public String netLatencyOptScene;
        public GameDataFilter gameDataFilter;
        public SceneTransformConfig sceneTransformConfig;

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(int index) {
            return text.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static class SwitchConfig {
        public boolean keepAliveSwitch;
        public boolean thermalMonitorOpen;
        public boolean gameAdaptionOpen;
    }

    public static class LocalSettings {
        public long threadQueryInterval = 5000;
    }

    public static class RemoteConfig {
        public boolean screenRecordEnabled;
    }

    public static ConfigManager2 getInstance() {
        if (instance == null) {
            synchronized (ConfigManager2.class) {
                if (instance == null) {
                    instance = new ConfigManager2();
                    instance.loadCachedConfig();
                }
            }
        }
        return instance;
    }

    static String getCachePath() {
        return SdkUtil.getCacheDir() + File.separator + SdkConstants.CLOUD_DIR;
    }

    private void loadCachedConfig() {
        try {
            String path = getCachePath();
            if (FileUtil.checkFileExsits(path)) {
                new ConfigParser().load(FileUtil.readFile(path));
            }
        } catch (Exception e) {
            LogUtil.error("load cached cloud config failed.", e);
        }
    }
}
