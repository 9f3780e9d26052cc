/*
 * Keeps one NetworkProvider per network type 0 to 4, created lazily through ResolverFactory and
 * shared across callers. getResolver creates and stores the provider under a per-type lock and
 * asks it for its network at once. On later calls it repeats that request when no network was
 * found after five minutes. isResolverReady lets callers check whether a provider already has a
 * network.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsManagerCache {

    /**
     * Keyed by network type; an entry is added only when the key is absent.
     */
    private static final Map<Integer,CacheEntry> resolverCache =new ConcurrentHashMap<>();
    /**
     * Holds one lock object per network type, created on first use; its size matches the 0 to 4
     * range that getResolver accepts.
     */
    private static final Object[]  lockPool = new Object[5];

    /**
     * createdAt is the time of the last network request, and the five-minute retry measures from
     * it.
     */
    private static class CacheEntry {
        public long createdAt;
        public NetworkProvider resolver;
    }


    public static NetworkProvider getResolver(Context context, int netType) {
        if (netType >= 0 && netType < 5) {
            // Creating the lock under the class lock keeps two threads from installing different
            // lock objects for the same type; lookups for different types can then run in
            // parallel.
            synchronized (DnsManagerCache.class) {
                if (lockPool[netType] == null) {
                    lockPool[netType] = new Object();
                }
            }

            synchronized (lockPool[netType]) {
                CacheEntry entry = resolverCache.get(netType);
                NetworkProvider resolver ;
                if (!resolverCache.containsKey(netType)) {
                    resolver= ResolverFactory.createResolver(netType);
                    CacheEntry entry2 = new CacheEntry();
                    entry2.createdAt = System.currentTimeMillis();
                    entry2.resolver = resolver;
                    resolverCache.put(netType, entry2);
                    NetworkProvider r = entry2.resolver;
                    // The new provider is asked for its network before it is returned; the return
                    // value is ignored here and is checked later through getNetwork().
                    r.getNetworkType(context);
                    return r;
                } else {
                    long currentTime = System.currentTimeMillis();
                    if (entry != null) {
                        resolver = entry.resolver;
                        // 超过5分钟仍未获取到网络时重新获取
                        if (resolver != null && resolver.getNetwork() == null && currentTime - entry.createdAt > 300000L) {
                            resolver = entry.resolver;
                            resolver.getNetworkType(context);
                            entry.createdAt = System.currentTimeMillis();
                        }
                        resolver = entry.resolver;
                    } else {
                        resolverCache.remove(netType);
                        resolver = null;
                    }
                    return resolver;
                }
            }
        } else {
            // Types outside 0 to 4 have no provider.
            return null;
        }
    }

    /**
     * A negative type counts as ready because it has no provider; a type never requested through
     * getResolver is not ready.
     */
    public static boolean isResolverReady(int netType) {
        if (netType < 0) {
            return true;
        } else if (!resolverCache.containsKey(netType)) {
            return false;
        } else {
            CacheEntry entry = resolverCache.get(netType);
            return entry.resolver.getNetwork() != null;
        }
    }

}
