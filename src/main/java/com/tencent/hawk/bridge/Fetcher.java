package com.tencent.hawk.bridge;

import android.content.Context;

import java.io.FileOutputStream;

/**
 * Keeps the cloud-control reply of the standalone report in the private file that CC reads.
 */
public class Fetcher {

    public static void storeStandaloneCC(Context context, byte[] data) {
        try (FileOutputStream out = context.openFileOutput(Constant.APM_STANDALONE_CC_HTTP, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (Exception e) {
            HawkLogger.e("store standalone cc failed: " + e.getMessage());
        }
    }
}
