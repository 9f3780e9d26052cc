/*
 * Reports the free space on external storage through an eagerly created singleton.
 */
package com.belmeno.mgpa.gradish;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class ExternalStorageProbe {

    private static final ExternalStorageProbe instance = new ExternalStorageProbe();

    private ExternalStorageProbe() {
    }

    public static ExternalStorageProbe getInstance() {
        return instance;
    }

    public long getAvailableExternalStorage() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir.exists()) {
                StatFs fs = new StatFs(dir.getPath());
                long blockSize = fs.getBlockSizeLong();
                long availableBlocks = fs.getAvailableBlocksLong();
                // The result is in bytes; for example, 1000 available blocks of 4096 bytes give
                // 4096000.
                return availableBlocks * blockSize;
            }
        } catch (Exception ignored) {

        }
        // Returns -1 both when the directory does not exist and when any exception is thrown, so
        // callers cannot tell the two cases apart.
        return -1L;
    }
}
