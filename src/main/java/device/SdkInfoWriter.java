/*
 * Records a fixed SDK info string in the app's private preferences under a fixed key. The value is
 * rewritten when the stored one differs or is absent.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SdkInfoWriter {
    private static boolean initialized;

    public static void writeSdkInfo(Context context) {
        // The flag becomes true only after a write. When the stored value already matches, nothing
        // is written and the read repeats on every call.
        if (!initialized) {
            SharedPreferences sdkInfoPrefs = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            if (sdkInfoPrefs == null) {
                return;
            }
            String currentSdkInfo = sdkInfoPrefs.getString("b563002ef4", "N/A");
            if (currentSdkInfo == null || currentSdkInfo.equals("N/A") || !currentSdkInfo.equals("7.1.4.20260514")) {
                SharedPreferences.Editor editor = sdkInfoPrefs.edit();
                editor.putString("b563002ef4", "7.1.4.20260514");
                // commit writes synchronously on the calling thread.
                editor.commit();
                initialized = true;
            }
        }
    }
}
