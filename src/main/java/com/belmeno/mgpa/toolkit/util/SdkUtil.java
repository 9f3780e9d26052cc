package com.belmeno.mgpa.toolkit.util;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.gradish.SdkConstants;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;

import java.io.File;

public class SdkUtil {
    /**
     * The app's cache directory, where the SDK keeps its config files.
     */
    public static String getCacheDir() {
        return AppUtil.getAppContext().getCacheDir().getAbsolutePath();
    }

    /**
     * The directory for pre-downloaded game resources, under the app's external files (internal
     * files when there is no external storage); created when missing.
     */
    public static String getPreDownloadDir() {
        File base = AppUtil.getAppContext().getExternalFilesDir(null);
        if (base == null) {
            base = AppUtil.getAppContext().getFilesDir();
        }
        File dir = new File(base, SdkConstants.PD_CLOUD_DIR);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Decrypts an encrypted config file with the SDK key of the native library; empty when the
     * library or the key is not there.
     */
    public static String AESdecrypt(String content) {
        if (!MGPANative.tryLoadLibrary()) {
            return "";
        }
        return AESUtil.decryptFromBase64(content, MGPANative.getKey());
    }
}
