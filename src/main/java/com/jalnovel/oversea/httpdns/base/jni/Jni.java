package com.jalnovel.oversea.httpdns.base.jni;

/**
 * Natives of libHttpDnsCore (loaded by NativeDns); NativeDns and ReportManager guard every call.
 */
public final class Jni {

    /**
     * @param mode network tag (0 cellular, 1 wifi, -1 any)
     * @return 1 IPv4, 2 IPv6, 3 both, anything else no usable stack
     */
    public static native int getNetworkStack(int mode);

    public static native String getDnsKey();

    public static native void setDnsKey(String key);

    /**
     * @param isEncrypt 1 encrypts, 0 decrypts
     */
    public static native byte[] dnsCrypt(byte[] data, String key, int isEncrypt);

    public static native void report(int srcId, int type, String eventName, String paramsJson);
}
