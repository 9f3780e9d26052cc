/*
 * Resolves one host name in the background when the current network type is allowed by a bit mask.
 * It stores the result for getResult, caches it through DnsCache when it is a valid DnsResponse,
 * and then counts down the shared latch.
 */
package com.jalnovel.oversea.httpdns;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * 后台进行 DNS 解析的任务
 */
public final class DnsResolveTask2<T extends HostAddresses> implements Runnable {
    private CountDownLatch latch;
    private DnsResolver<T> resolver;
    private String hostName;
    private String networkType;
    private int networkMask;
    private T result;

    public DnsResolveTask2(CountDownLatch latch,
                           DnsResolver<T> resolver,
                           String hostName,
                           String networkType,
                           int networkMask) {
        this.latch = latch;
        this.resolver = resolver;
        this.hostName = hostName;
        this.networkType = networkType;
        this.networkMask = networkMask;
    }

    public T getResult() {
        return result;
    }

    @Override
    public void run() {
        // Without a latch, resolver or host name the task returns at once and the latch is not
        // counted down.
        if (latch == null || resolver == null
                || TextUtils.isEmpty(hostName)) {
            return;
        }

        // cellular 为 0, wifi 为 1, 其他为 -1
        int currentType = -1;
        if (Objects.equals(networkType, "cellular")) {
            currentType = 0;
        } else if (Objects.equals(networkType, "wifi")) {
            currentType = 1;
        }
        // The mask passes when it is 0x03 or when each of its bits is also set in the normalized
        // type, so a mask of 0 always passes. When it fails, nothing is resolved and the latch is
        // left as is.
        if (networkMask == 0x03
                || networkMask == (NetworkTypes.normalizeNetType(currentType) & networkMask)) {
            result = resolver.resolve(hostName);
            DnsLog.d("%s resolve %s: %s", resolver, hostName, result);
            if (result instanceof DnsResponse
                    && DnsResponse.isValid((DnsResponse) result)) {
                DnsLog.d("Cache httpDns.");
                DnsCache.cacheResult(hostName, networkType, (DnsResponse) result);
            }
            latch.countDown();
        }
    }
}
