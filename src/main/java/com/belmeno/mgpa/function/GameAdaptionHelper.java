/*
 * Exposes game-adaption features without a compile-time link to their module: checkAndStart
 * reaches the manager by reflection, while the config getters and the open switch delegate to
 * config holders and the ConfigManager2 singleton.
 */
package com.belmeno.mgpa.function;

import com.belmeno.mgpa.gradish.GameAdaptionConfig;
import com.belmeno.mgpa.gradish.ConfigManager2;
import com.belmeno.mgpa.gradish.VendorConfig;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

import org.json.JSONObject;

public class GameAdaptionHelper {

    public static void checkAndStart() {
        try {
            // A failure in this lookup, construction or prepare call is only logged, so callers
            // carry on when the module is absent.
            Reflect.onClass("com.belmeno.mgpa.selfadaption.GameAdaptionManager").create().call("prepare");
        } catch (Exception e) {
            LogUtil.warn("gameadaption module do not exist!");
        }
    }

    public static JSONObject getConfig() {
        return GameAdaptionConfig.getConfigJson();
    }

    public static JSONObject getVendorConfig() {
        return VendorConfig.getConfigJson();
    }

    public static boolean isFuncOpen() {
        return ConfigManager2.getInstance().switchConfig.gameAdaptionOpen;
    }
}
