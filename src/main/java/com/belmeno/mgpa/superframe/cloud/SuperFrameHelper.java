/*
 * Decides whether the superframe feature is on and supplies its license bytes. checkCloudConfig
 * loads the cached cloud config file into two static fields, decrypting it first when it is not
 * plain JSON. isFuncOpen and getMFRCLicense read those fields. getMFRCLicense first tries a local
 * mfrc.pem in the cache dir and falls back to the cloud config only when that file is absent or
 * unreadable.
 */
package com.belmeno.mgpa.superframe.cloud;

import android.util.Base64;

import com.belmeno.mgpa.gradish.SdkConstants;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public class SuperFrameHelper {
    private static boolean isSuperFrameOpen = false;
    private static String mfrcLicense;

    public static void checkCloudConfig() {
        try {
            String localCloudPath = SdkUtil.getCacheDir() + File.separator + SdkConstants.CLOUD_DIR;
            String cloudJson = "";
            // A missing or empty file leaves both fields unchanged, as does any parse or decrypt
            // failure caught below. A config without a switch object also keeps the old
            // isSuperFrameOpen.
            if (FileUtil.checkFileExsits(localCloudPath)) {
                cloudJson = FileUtil.readFile(localCloudPath);
                if (!StringUtil.isEmptyChar(cloudJson)) {
                    // Content that does not parse as JSON is taken to be encrypted and is passed
                    // through SdkUtil.AESdecrypt before parsing.
                    if (!StringUtil.isJSONValid(cloudJson)) {
                        cloudJson = SdkUtil.AESdecrypt(cloudJson);
                    }
                    JSONObject object = new JSONObject(cloudJson);
                    JSONObject switchObj = object.optJSONObject("switch");
                    JSONObject configObj = object.optJSONObject("config");
                    if (switchObj != null) {
                        isSuperFrameOpen = switchObj.optBoolean("superframe", false);
                    }
                    if (configObj != null) {
                        JSONObject superFrameConfig = configObj.optJSONObject("superFrameConfig");
                        if (superFrameConfig != null) {
                            mfrcLicense = superFrameConfig.optString("mfrcLicense", "");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.error("get local cloud config failed for superframe!");
        }
    }

    public static byte[] getMFRCLicense() {
        String licensePath = SdkUtil.getCacheDir() + "/mfrc.pem";
        if (FileUtil.checkFileExsits(licensePath)) {
            try {
                return FileUtil.readFile2Bytes(licensePath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached when the file is absent or reading it threw. The config is reloaded so the
        // checks below see current values.
        checkCloudConfig();
        LogUtil.warn("get local license for superframe failed! try from cloud! " + licensePath);
        try {
            if (!isSuperFrameOpen) {
                LogUtil.warn("superframe is not open in cloud config!");
                return new byte[0];
            }
            if (mfrcLicense == null) {
                LogUtil.warn("superframe license is not found in cloud config!");
                return new byte[0];
            }
            byte[] decodeCloudLicense = Base64.decode(mfrcLicense, Base64.NO_WRAP);
            // A decode yielding 10 bytes or fewer is treated as no license, and the empty array
            // below is returned.
            if (decodeCloudLicense != null && decodeCloudLicense.length > 10) {
                // Cleared after being handed out, so a later call gets a cloud license only if
                // checkCloudConfig loads one again.
                mfrcLicense = null;
                return decodeCloudLicense;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        LogUtil.error("get cloud license for superframe failed!");
        return new byte[0];
    }

    /**
     * False until checkCloudConfig finds switch.superframe set to true.
     */
    public static boolean isFuncOpen() {
        return isSuperFrameOpen;
    }
}
