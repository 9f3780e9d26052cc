/*
 * Reads a cached control file once, when an instance is built, and keeps two flags from it:
 * whether the fold screen feature is switched on, and whether the cloud marks this device as a
 * fold screen device. Both flags start false and stay false if the file is missing, empty or
 * unparsable, or lacks the keys, since every error is caught and printed.
 */
package com.belmeno.mgpa.foldscreen;

import com.belmeno.mgpa.gradish.FoldScreenConfigConstants;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public class FoldScreenCloudConfig {

    private static final String TAG = FoldScreenConfigConstants.LOG_TAG;
    public boolean isFoldScreenFeatureOpen = false;
    public boolean isFoldDeviceInCloud = false;
    private String controlFilePath;

    public FoldScreenCloudConfig() {
        AppUtil.getAppContext();
        // The path must be set before checkCloudConfig runs, because that method reads it.
        controlFilePath = SdkUtil.getCacheDir() + File.separator + FoldScreenConfigConstants.CONTROL_FILE_NAME;
        checkCloudConfig();
    }

    private void checkCloudConfig() {
        try {
            if (FileUtil.checkFileExsits(controlFilePath)) {
                String content = FileUtil.readFile(controlFilePath);
                if (!StringUtil.isEmptyChar(content)) {
                    // The cached control file is either plain JSON or AES-encrypted JSON
                    if (!StringUtil.isJSONValid(content)) {
                        content = SdkUtil.AESdecrypt(content);
                    }
                    JSONObject json = new JSONObject(content);
                    // optJSONObject gives null for an absent or non-object key, so each section is
                    // null-checked before use.
                    JSONObject switchConfig = json.optJSONObject("switch");
                    JSONObject configData = json.optJSONObject("config");
                    if (switchConfig != null) {
                        isFoldScreenFeatureOpen = switchConfig.optBoolean("foldScreenSupport");
                    }
                    if (configData != null) {
                        JSONObject configJson = configData.optJSONObject("foldScreenCloudData");
                        if (configJson != null) {
                            isFoldDeviceInCloud = configJson.optBoolean("isFoldScreenDevice");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isFoldDeviceInCloud() {
        return isFoldDeviceInCloud;
    }

    /**
     * Inverted switch flag: true when the switch is missing or false.
     */
    public boolean isFoldScreenFeatureNotOpen() {
        return !isFoldScreenFeatureOpen;
    }
}
