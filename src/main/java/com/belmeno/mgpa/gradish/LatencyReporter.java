/*
 * Turns network-latency float arrays from the config event stream into a pipe-separated string.
 * The string is prefixed with the current scene ID and sent through RouterManager, but only when
 * the router is ready. Key/value and map events are ignored. The constructor copies sampling
 * settings from the global report config, or uses defaults when that config or its port list is
 * absent.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LatencyReporter implements ConfigEventListener {
    private boolean enabled = false;
    private List values = new ArrayList();
    private int latencyMeasurement;
    private int samplingCount;
    private int startScene;
    private int stopScene;

    /**
     * Reads ConfigManager2's config at construction, so later config changes are not picked up.
     * startScene and stopScene must parse as integers or the constructor throws
     * NumberFormatException.
     */
    public LatencyReporter() {
        ReportConfig reportConfig = ConfigManager2.getInstance().config.reportConfig;
        if (reportConfig != null && reportConfig.portList != null) {
            this.latencyMeasurement = reportConfig.latencyMeasurement;
            this.samplingCount = reportConfig.samplingCount;
            this.startScene = Integer.parseInt(reportConfig.startScene);
            this.stopScene = Integer.parseInt(reportConfig.stopScene);
            return;
        }
        // These defaults match ReportConfig's own fallbacks: 120, 10, and the PLAYING and MAIN_UI
        // scene IDs.
        this.latencyMeasurement = 120;
        this.samplingCount = 10;
        this.startScene = Integer.parseInt(SceneID.PLAYING.getSceneID());
        this.stopScene = Integer.parseInt(SceneID.MAIN_UI.getSceneID());
    }

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onKeyValue(int key, String str) {
    }

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onHashMap(HashMap map) {
    }

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onFloatArray(int key, float[] fArr) {
        if (key == KogKey.NET_LATENCY.getKey() && RouterManager.isRouterReady()) {
            StringBuilder sb = new StringBuilder();
            boolean first_flag = true;
            for (float f : fArr) {
                // Each value is truncated toward zero, and only the first has no leading
                // separator; for example, {12.7, 30.2, 8.9} gives "12|30|8".
                if (first_flag) {
                    sb.append((int) f);
                    first_flag = false;
                } else {
                    sb.append("|");
                    sb.append((int) f);
                }
            }
            // With scene 5 that example is sent as "5_12|30|8"; an empty array sends "5_".
            RouterManager.sendRouterCommand(String.format(Locale.ENGLISH, "%s_%s", DataRecorder.currentSceneId, sb.toString()));
        }
    }
}
