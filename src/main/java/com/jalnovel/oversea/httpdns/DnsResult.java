/*
 * Holds the IP strings of one lookup in the inherited ips array and derives from them the first
 * IPv4 and IPv6 address and a comma-joined list of each family. Each derived value is computed on
 * its first request and cached in a field, with "0" standing for no address of that family. EMPTY
 * is one shared instance built from a null array.
 */
package com.jalnovel.oversea.httpdns;

import java.util.Arrays;

public final class DnsResult extends HostAddresses {

    private static final DnsResult EMPTY = new DnsResult(null);

    /**
     * Null means not yet computed; after the first getter call the field holds the answer or "0".
     */
    private String firstIpv4 = null;
    private String firstIpv6 = null;
    private String ipv4List = null;
    private String ipv6List = null;

    public static DnsResult getEmpty() {
        return EMPTY;
    }

    public DnsResult(String[] ipArr) {
        super(ipArr);
    }

    public String getFirstIpv4() {
        if (null == firstIpv4) {
            firstIpv4 = "0";
            for (String ip : ips) {
                if (CodecUtils.isIpv4(ip)) {
                    firstIpv4 = ip;
                    break;
                }
            }
        }
        return firstIpv4;
    }

    public String getIpv4List() {
        if (null == ipv4List) {
            ipv4List = "0";
            StringBuilder sb = new StringBuilder();
            for (String ip : ips) {
                if (CodecUtils.isIpv4(ip)) {
                    sb.append(ip).append(",");
                }
            }
            // Drops the trailing comma: after appending "a," and "b," the builder holds "a,b," and
            // becomes "a,b". With nothing appended, the list stays "0".
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                ipv4List = sb.toString();
            }
        }
        return ipv4List;
    }

    public String getFirstIpv6() {
        if (null == firstIpv6) {
            firstIpv6 = "0";
            for (String ip : ips) {
                if (CodecUtils.isIpv6(ip)) {
                    firstIpv6 = ip;
                    break;
                }
            }
        }
        return firstIpv6;
    }

    public String getIpv6List() {
        if (null == ipv6List) {
            ipv6List = "0";
            StringBuilder sb = new StringBuilder();
            for (String ip : ips) {
                if (CodecUtils.isIpv6(ip)) {
                    sb.append(ip).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                ipv6List = sb.toString();
            }
        }
        return ipv6List;
    }

    /**
     * Returns the field itself, so callers share the very array the cached values were derived
     * from.
     */
    public String[] getIpArray() {
        return ips;
    }

    @Override
    public String toString() {
        return "LocalDnsResponse{" +
                "mIpArr='" + Arrays.toString(ips) + '\'' +
                '}';
    }
}
