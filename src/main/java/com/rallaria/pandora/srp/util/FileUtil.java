package com.rallaria.pandora.srp.util;

import java.io.File;

public class FileUtil {
    /**
     * Deletes everything under file; the file or folder itself too when deleteSelf is true.
     */
    public static void delete(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }
}
