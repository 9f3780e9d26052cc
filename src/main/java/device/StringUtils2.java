package device;

import android.util.Base64;

import com.tencent.hawk.bridge.HawkLogger;

public abstract class StringUtils2 {
    /**
     * Base64.DEFAULT wraps lines and adds a trailing newline. A null input is caught and gives
     * "".
     */
    public static String encodeBase64(String str) {
        try {
            return Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            HawkLogger.d("encode base64 fail " + e.getMessage());
            return "";
        }
    }

    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only strings all count as blank.
        return str == null || str.trim().length() <= 0;
    }
}
