/*
 * Generic contract for resolving a host name into a HostAddresses subtype, together with the retry
 * count to use.
 */
package com.jalnovel.oversea.httpdns;

/**
 * 域名解析接口。
 */
public interface DnsResolver<T extends HostAddresses> {

    int getRetryCount();

    /**
     * 解析指定域名。
     *
     * @param host 域名。
     * @return 解析结果。
     */
    T resolve(String host);
}
