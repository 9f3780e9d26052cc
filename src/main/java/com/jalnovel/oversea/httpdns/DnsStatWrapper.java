/*
 * Wraps another resolver to measure in milliseconds how long its resolve call takes, passing
 * results and the retry count through unchanged.
 */
package com.jalnovel.oversea.httpdns;

/**
 * 统计DNS解析耗时的包装类, 失败时需调用 markFailed 方法标记失败
 *
 * @param <T> DnsResolver 的结果
 */
public final class DnsStatWrapper<T extends HostAddresses> implements DnsResolver<T> {
    /**
     * 请求 DNS 的开始时间, 用于统计耗时
     */
    public long dnsStartTime = 0;

    /**
     * 解析DNS的耗时
     */
    public int dnsDelay = 0;
    private DnsResolver<T> realDns;

    public DnsStatWrapper(DnsResolver<T> realDns) throws DnsException {
        if (realDns == null) {
            throw new DnsException("realDns == null");
        }
        this.realDns = realDns;
    }

    @Override
    public T resolve(String hostname) {
        dnsStartTime = System.currentTimeMillis();
        T result = realDns.resolve(hostname);
        updateDelay();
        return result;
    }

    public void updateDelay() {
        // The delay is written only once: a recorded value, or -1 from markFailed, is never
        // overwritten, and nothing is computed before dnsStartTime is set. A resolve that takes 0
        // ms leaves dnsDelay at 0, so a later call can still set it.
        if (dnsDelay == 0 && dnsStartTime > 0) {
            dnsDelay = (int) (System.currentTimeMillis() - dnsStartTime);
        }
    }

    /**
     * 标记DNS已经失败了
     */
    public void markFailed() {
        dnsDelay = -1;
    }

    @Override
    public String toString() {
        return "DnsStatWrapper{" +
                "dnsStartTime=" + dnsStartTime +
                ", dnsDelay=" + dnsDelay +
                ", mRealDns=" + realDns +
                '}';
    }

    @Override
    public int getRetryCount() {
        return (realDns != null) ? realDns.getRetryCount() : 0;
    }
}
