package com.jalnovel.oversea.httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test doubles for the native libraries (libHttpDnsCore and the engine's message bridge), which
 * cannot load on this JVM. Use with @Config(shadows = {CoreJni, PlatformJni},
 * instrumentedPackages = {CORE, PLATFORM}).
 */
public final class NativeShadows {

    public static final String CORE = "com.jalnovel.oversea.httpdns.base.jni";
    public static final String PLATFORM = "com.jalnovel.oversea.httpdns.platform";
    public static final String NETWORK_CHANGE = "com.jalnovel.oversea.httpdns.networkchange";

    /** The network stack the native side reports: 1 IPv4, 2 IPv6, 3 both. */
    public static int stack = 1;
    /** How long the stack query takes on the lookup workers, to make HttpDns miss its deadline. */
    public static long workerStackDelayMs = 0;
    public static final List<String> reports = new ArrayList<>();
    public static final List<String> engineMessages = new ArrayList<>();
    public static int nativeCacheClears = 0;

    public static void reset() {
        stack = 1;
        workerStackDelayMs = 0;
        reports.clear();
        engineMessages.clear();
        nativeCacheClears = 0;
    }

    @Implements(com.jalnovel.oversea.httpdns.base.jni.Jni.class)
    public static class CoreJni {
        @Implementation
        protected static int getNetworkStack(int mode) throws InterruptedException {
            if (Thread.currentThread().getName().startsWith("httpdns-work")) {
                Thread.sleep(workerStackDelayMs);
            }
            return stack;
        }

        @Implementation
        protected static void report(int srcId, int type, String eventName, String paramsJson) {
            synchronized (reports) {
                reports.add(eventName + " " + paramsJson);
            }
        }
    }

    @Implements(com.jalnovel.oversea.httpdns.platform.Jni.class)
    public static class PlatformJni {
        @Implementation
        protected static void notify(long ptr, String response) {
            synchronized (engineMessages) {
                engineMessages.add(ptr + " " + response);
            }
        }
    }

    @Implements(com.jalnovel.oversea.httpdns.networkchange.Jni.class)
    public static class NetworkChangeJni {
        @Implementation
        protected static void clearCache() {
            nativeCacheClears++;
        }
    }
}
