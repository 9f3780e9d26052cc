/*
 * Holds one shared instance that answers fold-screen and input-key questions from flags in
 * DataRecorder. When ConfigManager2 has no cloud config text yet, each query first reloads those
 * flags from the cloud config file cached on disk, which may be plain JSON or AES-encrypted. The
 * same load hands the file's "config" object to the fold-screen holder and the switch dispatcher,
 * so the query results depend on loadLocalCloudConfig having filled this shared state.
 */
package com.belmeno.mgpa.function;

import com.belmeno.mgpa.gradish.FoldScreenConfigHolder;
import com.belmeno.mgpa.gradish.ConfigManager2;
import com.belmeno.mgpa.gradish.SdkConstants;
import com.belmeno.mgpa.gradish.ConfigDispatcher;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public final class SharedConfig {

    public static final SharedConfig INSTANCE = new SharedConfig();
    private SharedConfig() {
    }

    public final JSONObject getFoldScreenConfig() {
        return FoldScreenConfigHolder.getFoldScreenCloudData();
    }

    public final boolean isFoldScreenOpen() {
        // A non-empty cloud config means the flags are taken as already set and no file is read;
        // otherwise every call rereads the file.
        CharSequence cloudData = ConfigManager2.getInstance().cloudConfig;
        if (cloudData == null || cloudData.length() == 0) {
            loadLocalCloudConfig();
        }
        return DataRecorder.FeatureStatus.foldScreen;
    }

    public final boolean isInputKeyOpen() {
        CharSequence cloudData = ConfigManager2.getInstance().cloudConfig;
        if (cloudData == null || cloudData.length() == 0) {
            loadLocalCloudConfig();
        }
        return DataRecorder.FeatureStatus.inputKey;
    }

    public final void loadLocalCloudConfig() {
        try {
            // The path is the SDK cache directory plus CLOUD_DIR; if that file is missing or
            // empty, the flags and holders keep their current values.
            String cacheDir = SdkUtil.getCacheDir() + File.separator + SdkConstants.CLOUD_DIR;
            if (FileUtil.checkFileExsits(cacheDir)) {
                String content = FileUtil.readFile(cacheDir);
                if (content != null && content.length() != 0) {
                    // Text that does not parse as JSON is treated as encrypted and decrypted
                    // first; if decryption or parsing still fails, the Throwable handler below
                    // leaves both flags unchanged.
                    if (!StringUtil.isJSONValid(content)) {
                        content = SdkUtil.AESdecrypt(content);
                    }
                    JSONObject config = new JSONObject(content);
                    JSONObject srcSwitchs = config.optJSONObject("switch");
                    JSONObject tempSwitchs = config.optJSONObject("config");

                    boolean bFoldScreen = false;
                    if (srcSwitchs != null) {
                        // A missing "switch" object or key sets the flag to false instead of
                        // keeping an older value.
                        bFoldScreen = srcSwitchs.optBoolean("foldScreenSupport", false);
                    }
                    DataRecorder.FeatureStatus.foldScreen = bFoldScreen;

                    boolean bInputKey = false;
                    if (srcSwitchs != null) {
                        bInputKey = srcSwitchs.optBoolean("inputKey", false);
                    }
                    DataRecorder.FeatureStatus.inputKey = bInputKey;

                    // Both calls receive the "config" object, which may be null when the file
                    // has none.
                    FoldScreenConfigHolder.setFoldScreenCloudData(tempSwitchs);

                    ConfigDispatcher.INSTANCE.applySwitchConfig(tempSwitchs);

                    LogUtil.print("loadLocalCloudConfig: foldscreen: " +
                            DataRecorder.FeatureStatus.foldScreen + " , inputkey: "
                            + DataRecorder.FeatureStatus.inputKey);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
