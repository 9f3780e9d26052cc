package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.function.SharedConfig;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Applies a cloud config: {"switch":{feature switches by DataRecorder.FeatureStatus field name,
 * plus thermalMonitor, gameAdaption, turboRx},"config":{settings of each part}}.
 */
public class ConfigParser {

    /**
     * Applies a downloaded config and caches it for the next start.
     */
    public DownloadResult parse(String content) {
        if (!StringUtil.isJSONValid(content)) {
            LogUtil.error("cloud config is not json.");
            return DownloadResult.VMP_PARSE_ERROR;
        }
        FileUtil.saveFile(ConfigManager2.getCachePath(), content);
        return load(content) ? DownloadResult.VMP_SUCCESS : DownloadResult.VMP_PARSE_ERROR;
    }

    /**
     * Applies a config text, plain or encrypted, that is already in the cache file.
     */
    boolean load(String content) {
        try {
            if (!StringUtil.isJSONValid(content)) {
                content = SdkUtil.AESdecrypt(content);
            }
            JSONObject root = new JSONObject(content);
            JSONObject switches = root.optJSONObject("switch");
            JSONObject cfg = root.optJSONObject("config");
            if (switches == null) {
                switches = new JSONObject();
            }
            if (cfg == null) {
                cfg = new JSONObject();
            }
            applyFeatureStatus(switches);

            ConfigManager2 manager = ConfigManager2.getInstance();
            manager.switchConfig.keepAliveSwitch = DataRecorder.FeatureStatus.keepAlive;
            manager.switchConfig.thermalMonitorOpen = switches.optBoolean("thermalMonitor", false);
            manager.switchConfig.gameAdaptionOpen = switches.optBoolean("gameAdaption", false);
            manager.remoteConfig.screenRecordEnabled = DataRecorder.FeatureStatus.recordScreen;
            manager.config.funcOpen = DataRecorder.FeatureStatus.bilink;
            manager.config.turboRxEnable = switches.optBoolean("turboRx", false);

            KeyFilter filter = new KeyFilter();
            manager.config.dataForwardFilter = filter.parseKeys(cfg.optJSONArray("dataForwardFilter")) ? filter : null;
            ReportConfig reportConfig = new ReportConfig();
            manager.config.reportConfig = reportConfig.parse(cfg.optJSONObject("reportConfig")) ? reportConfig : null;
            SceneConfig sceneConfig = SceneConfig.create();
            sceneConfig.parse(cfg);
            manager.config.sceneConfig = sceneConfig;
            JSONObject bgPreDownload = cfg.optJSONObject("bgPreDownloadConfig");
            ConfigManager2.BgPreDownloadConfig bgPreDownloadConfig = null;
            if (bgPreDownload != null) {
                bgPreDownloadConfig = new ConfigManager2.BgPreDownloadConfig();
                bgPreDownloadConfig.notifyEnabled = bgPreDownload.optBoolean("notifyEnabled", false);
            }
            manager.config.bgPreDownloadConfig = bgPreDownloadConfig;

            FgServiceConfig fgServiceConfig = new FgServiceConfig();
            fgServiceConfig.parseConfig(cfg);
            manager.cloudConfig.fgServiceConfig = fgServiceConfig;
            VendorConfig vendorConfig = new VendorConfig();
            manager.cloudConfig.vendorConfig = vendorConfig.applyConfig(cfg.optJSONObject("vendorConfig")) ? vendorConfig : null;
            ChannelList vendorList = new ChannelList();
            manager.cloudConfig.vendorListConfig = vendorList.parseChannels(cfg.optJSONArray("vendorList")) ? vendorList : null;
            manager.cloudConfig.netLatencyOptScene = cfg.optString("netLatencyOptScene", null);
            GameDataFilter gameDataFilter = new GameDataFilter();
            manager.cloudConfig.gameDataFilter = gameDataFilter.parseFilter(cfg.optJSONObject("gameDataFilter")) ? gameDataFilter : null;
            SceneTransformConfig sceneTransform = new SceneTransformConfig();
            manager.cloudConfig.sceneTransformConfig = sceneTransform.parseScenes(cfg.optJSONObject("sceneTransformConfig")) ? sceneTransform : null;
            manager.localConfig.threadQueryInterval = cfg.optLong("threadQueryInterval", 5000);

            BilinkConfigHolder.setBilinkConfig(cfg);
            TurborxConfigStore.loadConfig(cfg);
            new GameAdaptionConfig().parseConfig(cfg.optJSONObject("gameAdaptionConfig"));
            JSONObject probe = cfg.optJSONObject("probeConfig");
            PreDownloadController.getInstance().setProbeConfig(probe == null ? null : new ProbeConfig(probe));

            manager.cloudConfig.text = content;
            manager.configLocationPath = ConfigManager2.getCachePath();
            DataRecorder.setcloudFuncOpenList();
            // Fold-screen and input-key flags are read from the cached file.
            SharedConfig.INSTANCE.loadLocalCloudConfig();

            JSONObject eventReport = cfg.optJSONObject("eventReportConfig");
            if (eventReport != null) {
                Reporter.setReportEventConfig(new EventReportConfig(eventReport));
                if (!Reporter.hadInit()) {
                    StartupReporter.initReporter();
                }
            }
            if (PreDownloadController.getInstance().isEnabled()) {
                new ChannelProbe().start();
            }
            return true;
        } catch (Exception e) {
            LogUtil.error("parse cloud config failed.", e);
            return false;
        }
    }

    private static void applyFeatureStatus(JSONObject switches) {
        Iterator<String> keys = switches.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Field field = DataRecorder.FeatureStatus.class.getField(key);
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, switches.optBoolean(key));
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                LogUtil.debug("switch %s is not a feature status.", key);
            }
        }
    }
}
