/*
 * Holds an HTTP DNS answer: an address list plus TTL and client IP. The list is cleaned at
 * construction so that every kept address has the same family as the first one. A response counts
 * as valid only when that first address is IPv4 or IPv6, and getFirstIp relies on that rule.
 * Status code and message are public fields that callers fill in after construction.
 */
package com.jalnovel.oversea.httpdns;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * HTTP DNS 解析结果
 */
public final class DnsResponse extends HostAddresses {

    private static final DnsResponse EMPTY = new DnsResponse(null, 0, null);

    private long ttl = 0;

    private String clientIp = "0";
    private String joinedIps = null;
    private boolean isIpv4 = false, isIpv6 = false;

    public String statusCode = String.valueOf(-1);
    public String statusMessage = "";

    public DnsResponse(String[] ips, long ttl, String clientIp) {
        super(ips);
        filterIps();
        // A non-positive TTL keeps the default 0, and an empty clientIp keeps "0".
        if (0 < ttl) {
            this.ttl = ttl;
        }
        if (!TextUtils.isEmpty(clientIp)) {
            this.clientIp = clientIp;
        }
    }

    /**
     * 检测解析结果是否有效
     *
     * @param rst Dns解析结果。
     * @return 是否有效 true:成功 false:失败
     */
    public static boolean isValid(DnsResponse rst) {
        return rst != null && (rst.isIpv4 || rst.isIpv6);
    }

    public static DnsResponse empty() {
        return EMPTY;
    }

    public String getClientIp() {
        return clientIp;
    }

    /**
     * Returns "0" for an invalid response, so an empty list is never indexed; a valid response
     * always keeps its first address after filtering.
     */
    public String getFirstIp() {
        return isValid(this) ? ips[0] : "0";
    }

    public String getJoinedIps() {
        if (null == joinedIps) {
            StringBuilder sb = new StringBuilder();
            for (String ip : ips) {
                if (!CodecUtils.isValidIp(ip)) {
                    sb.setLength(0);
                    break;
                }
                sb.append(ip).append(",");
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            joinedIps = sb.toString();
            if (TextUtils.isEmpty(joinedIps)) {
                joinedIps = "";
            }
        }

        return joinedIps;
    }

    /**
     * 获取 TTL。
     *
     * @return TTL 时间。
     */
    public long getTtl() {
        return ttl;
    }

    public boolean isIpv6Result() {
        return isIpv6;
    }

    public boolean isIpv4Result() {
        return isIpv4;
    }

    @Override
    public String toString() {
        return "HttpDnsResponse{" +
                "mTtl=" + ttl +
                ", mClientIp='" + clientIp + '\'' +
                ", mIpArr='" + Arrays.toString(ips) + '\'' +
                '}';
    }

    private void filterIps() {
        int invalidCount = 0, len = ips.length;
        if (len == 0) {
            return;
        }

        isIpv4 = CodecUtils.isIpv4(ips[0]);
        if (!isIpv4) {
            isIpv6 = CodecUtils.isIpv6(ips[0]);
        }
        if (!(isIpv4 || isIpv6)) {
            ips = EmptyStringArray.EMPTY_IPS;
            return;
        }

        for (int i = 1; i < len; ++i) {
            String ip = ips[i];
            boolean isMatched = false;
            if (isIpv4) {
                isMatched = CodecUtils.isIpv4(ip);
            }
            else if (isIpv6) {
                isMatched = CodecUtils.isIpv6(ip);
            }

            if (isMatched) {
                continue;
            }
            ips[i] = "0";
            ++invalidCount;
        }

        if (invalidCount > 0) { // 收缩尺寸。
            String[] allIps = ips;
            ips = new String[len - invalidCount];
            int index = ips.length - 1;
            for (int i = allIps.length - 1; i >= 0; --i) {
                String ip = allIps[i];
                if ("0".equals(ip)) {
                    continue;
                }

                ips[index--] = ip;
                if (index < 0) {
                    break;
                }
            }
        }
    }
}
