/*
 * Loads the HttpDnsCore native library when the class initialises and wraps each Jni call in a
 * catch of Throwable. A failed load or call is logged and replaced by a fallback: 0 for the
 * network stack, an empty key, no effect for setDnsKey, or null for the payload.
 */
package com.jalnovel.oversea.httpdns;

import com.jalnovel.oversea.httpdns.base.jni.Jni;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

public final class NativeDns {

    static {
        try {
            System.loadLibrary("HttpDnsCore");
        }
        catch (Throwable th) {
            DnsLog.w("Load httpdns so failed, exception:" + th);
        }
    }

    public static int getNetworkStack(int mode) {
        int res = 0;
        try {
            res = Jni.getNetworkStack(mode);
        } catch (Throwable th) {
            DnsLog.w("Get network stack failed");
        }
        return  res;
    }

    public static String getDnsKey() {
        String res = "";
        try {
            res = Jni.getDnsKey();
        } catch (Throwable th) {
            DnsLog.w("Get Dns Key failed");
        }
        return res;
    }

    public static void setDnsKey(String key) {
        try {
            Jni.setDnsKey(key);
        } catch (Throwable th) {
            DnsLog.w("Set Dns Key failed");
        }
    }

    /**
     * Returns null on any failure, so callers must check the result before using the bytes;
     * is_encrypt is passed to the native side unchanged.
     */
    public static byte[] cryptDnsPayload(byte[] data, String key, int is_encrypt) {
        byte[] res = null;
        try {
            res = Jni.dnsCrypt(data, key, is_encrypt);
        } catch (Throwable th) {
            DnsLog.w("dns Crypt failed");
        }
        return res;
    }
}
