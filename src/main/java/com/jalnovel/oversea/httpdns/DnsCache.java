/*
 * Keeps resolved DNS results in two concurrent maps, one for IPv6 and one for IPv4, keyed by
 * domain plus network type. cacheResult stores a valid response and schedules a CacheExpiryTask on
 * TaskExecutors.mainExecutor that removes the entry after three quarters of its TTL. The task is
 * also recorded in pendingCleanups. clearCache empties both maps and hands every recorded task to
 * mainExecutor.post, which for that executor cancels the delayed run. Within this file the pending
 * list is only read or changed from tasks on mainExecutor, so the ArrayList is used from that
 * executor's one thread.
 */
package com.jalnovel.oversea.httpdns;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsCache {
    private final static Map<String, DnsResponse> ipv4Cache = new ConcurrentHashMap<String, DnsResponse>();
    private final static Map<String, DnsResponse> ipv6Cache = new ConcurrentHashMap<String, DnsResponse>();
    private static final List<Runnable> pendingCleanups = new ArrayList<Runnable>();

    /**
     * Example: a TTL of 60 seconds gives 60 * 0.75 * 1000 = 45000 ms, so an entry is dropped
     * before the server-given lifetime ends.
     */
    private static long ttlToMillis(long ttl) {
        // 取ttl(秒)的75%作为DNS真正缓存的时间, 并换算为毫秒
        return (long) (ttl * 0.75 * 1000.0);
    }

    public static DnsResponse getIpv6Result(String domain, String networkType) {
        return ipv6Cache.get(buildKey(domain, networkType));
    }

    static List getPendingCleanups() {
        return pendingCleanups;
    }

    public static DnsResponse getIpv4Result(String domain, String networkType) {
        return ipv4Cache.get(buildKey(domain, networkType));
    }

    /**
     * Example: domain "a.b" with type "wifi" gives "a.b_wifi", so the same domain is cached
     * separately for each network type.
     */
    private static String buildKey(String domain, String networkType) {
        return domain + "_" + networkType;
    }

    public static void clearCache() {
        DnsLog.d("Cache clean.");
        DnsCache.ipv4Cache.clear();
        DnsCache.ipv6Cache.clear();

        TaskExecutors.mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Posting through mainExecutor cancels the matching delayed expiry task rather
                // than running it.
                for (Runnable r : (List<Runnable>) DnsCache.getPendingCleanups()) {
                    TaskExecutors.mainExecutor.post(r);
                }
            }
        });
    }

    public static boolean cacheResult(
            String domain,
            String networkType,
            final DnsResponse result) {
        // Empty domains and responses rejected by DnsResponse.isValid are not cached, and false
        // tells the caller nothing was stored.
        if (TextUtils.isEmpty(domain) || !DnsResponse.isValid(result)) {
            return false;
        }

        final DnsCache.CacheExpiryTask task;

        // 缓存结果
        if (result.isIpv6Result()) {
            DnsLog.d("Cache for %s(Inet6).", buildKey(domain, networkType));
            ipv6Cache.put(buildKey(domain, networkType), result);
            task = new DnsCache.CacheExpiryTask(domain, networkType, true /* isIpv6 */);
        } else {
            DnsLog.d("Cache for %s.", buildKey(domain, networkType));
            ipv4Cache.put(buildKey(domain, networkType), result);
            task = new DnsCache.CacheExpiryTask(domain, networkType /* isIpv6 = false */);
        }

        DelayedExecutor executor = TaskExecutors.mainExecutor;
        // The add is queued with execute before the expiry is queued with postDelayed on the same
        // serial handler, so the task is in the list before its run can remove it, even with a
        // zero delay.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                pendingCleanups.add(task);
            }
        });
        // 定时清除过期缓存
        executor.postDelayed(task, ttlToMillis(result.getTtl()));
        return true;
    }

    /**
     * 清除过期缓存
     */
    private static class CacheExpiryTask implements Runnable {
        private final String host;
        private final String networkType;
        private final boolean ipv6;

        public CacheExpiryTask(String host, String networkType) {
            this(host, networkType, false/*ipv6*/);
        }

        public CacheExpiryTask(String host, String networkType, boolean ipv6) {
            this.host = host;
            this.networkType = networkType;
            this.ipv6 = ipv6;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(host)) {
                if (ipv6) {
                    DnsLog.d("Remove cache of %s(Inet6) which is expired.", buildKey(host, networkType));
                    ipv6Cache.remove(buildKey(host, networkType));
                } else {
                    DnsLog.d("Remove cache of %s which is expired.", buildKey(host, networkType));
                    ipv4Cache.remove(buildKey(host, networkType));
                }
            }

            pendingCleanups.remove(this);
        }
    }
}
