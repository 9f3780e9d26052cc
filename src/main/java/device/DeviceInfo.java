/*
 * Captures the device brand, model and platform API level as constants when the class loads.
 */
package device;

import android.os.Build;

public abstract class DeviceInfo {
    public static final String BRAND = Build.BRAND;
    public static final String MODEL = Build.MODEL;
    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
