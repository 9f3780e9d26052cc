package com.jalnovel.oversea.httpdns;

import android.text.TextUtils;

import java.net.InetAddress;

/**
 * 由 HttpDns 应答或系统解析结果创建解析结果
 */
public final class DnsResponseFactory {

    /**
     * Parses a decrypted HttpDns answer, "ip1;ip2,ttl|clientIp"; the ttl and client IP parts may be
     * missing. Always a new response, so callers may set its status.
     */
    public static DnsResponse create(String decContent, boolean isCooperator) {
        String content = decContent == null ? "" : decContent.trim();
        String clientIp = null;
        long ttl = 0;
        int bar = content.indexOf('|');
        if (bar >= 0) {
            clientIp = content.substring(bar + 1);
            content = content.substring(0, bar);
        }
        int comma = content.indexOf(',');
        if (comma >= 0) {
            try {
                ttl = Long.parseLong(content.substring(comma + 1).trim());
            } catch (NumberFormatException e) {
                ttl = 0;
            }
            content = content.substring(0, comma);
        }
        String[] ips = TextUtils.isEmpty(content) ? null : content.split(";");
        return new DnsResponse(ips, ttl, clientIp);
    }

    public static DnsResult create(InetAddress[] addresses) {
        String[] ips = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            ips[i] = addresses[i].getHostAddress();
        }
        return new DnsResult(ips);
    }
}
