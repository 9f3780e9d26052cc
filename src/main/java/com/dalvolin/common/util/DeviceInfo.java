package com.dalvolin.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dalvolin.common.Logger2;

/**
 * The DeviceInfo class provides static methods to obtain device information such as the model,
 * serial number, display, fingerprint, release version and Android ID.
 */
public class DeviceInfo {

    /**
     * Every field is empty until init runs, so getters called earlier return "" rather than null.
     */
    private static String model = "";
    private static String display = "";
    private static String serial = "";
    private static String androidId = "";
    private static String fingerprint = "";
    private static String release = "";

    /**
     * Initializes the DeviceInfo object with the device information.
     *
     * @param context The context of the application
     */
    @SuppressLint("HardwareIds")
    public static void init(Context context) {
        model = Build.MODEL;
        display = Build.DISPLAY;
        // Build.SERIAL may hold a placeholder on newer Android versions instead of the real
        // serial.
        serial = Build.SERIAL;
        // The Android ID is read once here, so later changes show only after init is called again.
        androidId = readAndroidId(context);
        fingerprint = Build.FINGERPRINT;
        release = Build.VERSION.RELEASE;
        // Logging comes last so it shows the values just stored.
        logDeviceInfo();
    }

    @SuppressLint("HardwareIds")
    private static String readAndroidId(Context context) {
        try {
            // This may return null, which then replaces the "" default.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            // Only runtime failures are caught; callers then see an empty ID, not an exception.
            return "";
        }
    }

    public static String getSerial() {
        return serial;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getFingerprint() {
        return fingerprint;
    }

    public static String getRelease() {
        return release;
    }

    /**
     * Logs the device information if logging is enabled.
     */
    private static void logDeviceInfo() {
        // The message includes serial and Android ID, so it is built only when this tag is
        // loggable.
        if (Logger2.isLoggable("DalvolinData")) {
            Logger2.println(
                    "DalvolinData",
                    String.format(
                            "DeviceInfo init, get device info:\n%s\n%s\n%s\n%s\n%s\n%s",
                            formatField("BuildModel", model),
                            formatField("BuildSerial", serial),
                            formatField("BuildDisplay", display),
                            formatField("BuildFingerprint", fingerprint),
                            formatField("BuildVersionRelease", release),
                            formatField("androidId", androidId)
                    )
            );
        }
    }

    public static String getDisplay() {
        return display;
    }

    public static String getModel() {
        return model;
    }

    /**
     * Formats the field and its value as a string for logging purposes.
     *
     * @param field The name of the field
     * @param value The value of the field
     * @return A formatted string with the field and its value
     */
    private static String formatField(String field, String value) {
        return String.format("[%s=%s]", field, value);
    }
}
