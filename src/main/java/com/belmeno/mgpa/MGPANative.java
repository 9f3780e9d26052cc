package com.belmeno.mgpa;

import android.content.Context;

/**
 * JNI entries of the SDK's native library "tgpa". Callers check tryLoadLibrary first; without the
 * library every native call throws UnsatisfiedLinkError.
 */
public class MGPANative {
    private static volatile Boolean loaded = null;

    /**
     * Loads the library once; later calls return the first result.
     */
    public static synchronized boolean tryLoadLibrary() {
        if (loaded == null) {
            try {
                System.loadLibrary("tgpa");
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }

    public static native String getKey();

    public static native String live(Context context);

    public static native String yje(Context context);

    public static native String zkf(Context context);

    public static native String dbg();

    public static native boolean isRouterAvailable();

    public static native boolean isRouterSupported(String host, int port, int proto, boolean useNewProto);

    public static native void handleInit(String deviceHash, String packageName, String host, int port, int sceneId);

    public static native int handleHeartBeat();

    public static native int handleUpdateTuples(String tuples);

    public static native int handleHandshake(String token, String secret, int version, String routerInfo);

    public static native int handleReportData(String key, String value);

    public static native int handleClose();
}
