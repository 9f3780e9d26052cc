/*
 * Reports when this process started, in elapsed-realtime milliseconds since boot, on API level 25
 * and above. Older levels, or a failure, give 0.
 */
package device;

import com.tencent.hawk.bridge.HawkLogger;

public abstract class ProcessStartTime {
    public static long getStartUpTime() {
        try {
            if (DeviceInfo.SDK_INT > android.os.Build.VERSION_CODES.N) {
                return android.os.Process.getStartElapsedRealtime();
            }
        } catch (Exception e) {
            HawkLogger.e("get startUpTime error: " + e.getMessage());
        }
        return 0L;
    }
}
