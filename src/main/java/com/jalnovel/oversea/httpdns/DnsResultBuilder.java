/*
 * Turns a local DNS answer and the IPv4 and IPv6 HTTP DNS answers into a DnsResult2 for a given
 * network stack. Both builders fill each family from the HTTP answer when it has one and from the
 * local answer otherwise. They then keep only the families that netStack 1, 2 or 3 selects; any
 * other stack gives an empty result. Null inputs are first replaced by the empty answers.
 */
package com.jalnovel.oversea.httpdns;

public final class DnsResultBuilder {
    public DnsResultBuilder() {
    }

    /**
     * 优先使用HttpDns返回的首个IP，为"0"时回退到本地DNS的结果
     */
    public static DnsResult2 buildDirectResult(int netStack, DnsResult localAnswer, DnsResponse ipv4Resp, DnsResponse ipv6Resp) {
        int netType = 0;
        if (localAnswer == null) {
            localAnswer = DnsResult.getEmpty();
        }
        if (ipv4Resp == null) {
            ipv4Resp = DnsResponse.empty();
        }
        if (ipv6Resp == null) {
            ipv6Resp = DnsResponse.empty();
        }
        // getFirstIp yields "0" when the HTTP answer has no address, which triggers the local
        // fallback; HTTP "0" with a local first IPv4 of "x" gives "x".
        String ipv4Ip = ipv4Resp.getFirstIp();
        boolean getValidIpv4Ip = true;
        if ("0".equals(ipv4Ip)) {
            getValidIpv4Ip = false;
            ipv4Ip = localAnswer.getFirstIpv4();
        }

        String ipv6Ip = ipv6Resp.getFirstIp();
        boolean getValidIpv6Ip = true;
        if ("0".equals(ipv6Ip)) {
            getValidIpv6Ip = false;
            ipv6Ip = localAnswer.getFirstIpv6();
        }

        // netStack 1 leaves the IPv6 entry at "0" and 2 leaves the IPv4 entry at "0"; with
        // netStack 1, HTTP IPv4 "a" and local IPv6 "b", the result is "a;0".
        switch (netStack){

            case 1:
                netType = 1;
                return new DnsResult2(netType, new DnsResult2.IpEntry(ipv4Ip, getValidIpv4Ip ? 1 : 0), (DnsResult2.IpEntry) null);
            case 2:
                netType = 2;
                return new DnsResult2(netType, (DnsResult2.IpEntry)null, new DnsResult2.IpEntry(ipv6Ip, getValidIpv6Ip ? 1 : 0));
            case 3:
                netType = 3;
                return new DnsResult2(netType, new DnsResult2.IpEntry(ipv4Ip, getValidIpv4Ip ? 1 : 0), new DnsResult2.IpEntry(ipv6Ip, getValidIpv6Ip ? 1 : 0));
            // Stack 0 or any unknown value yields "0;0".
            default:
                return new DnsResult2(0, (DnsResult2.IpEntry)null, (DnsResult2.IpEntry)null);
        }
    }

    /**
     * 优先使用HttpDns返回的全部IP，为空时回退到本地DNS的结果
     */
    public static DnsResult2 buildFallbackResult(int netStack, DnsResult localAnswer, DnsResponse ipv4Resp, DnsResponse ipv6Resp) {
        int netType = 0;
        if (localAnswer == null) {
            localAnswer = DnsResult.getEmpty();
        }
        if (ipv4Resp == null) {
            ipv4Resp = DnsResponse.empty();
        }
        if (ipv6Resp == null) {
            ipv6Resp = DnsResponse.empty();
        }
        // Here the whole comma-joined HTTP list is used, and an empty string rather than "0" marks
        // a missing answer; the local side then supplies its full list as well.
        String ipv4Ip = ipv4Resp.getJoinedIps();
        boolean getValidIpv4Ip = true;
        if ("".equals(ipv4Ip)) {
            getValidIpv4Ip = false;
            ipv4Ip = localAnswer.getIpv4List();
        }

        String ipv6Ip = ipv6Resp.getJoinedIps();
        boolean getValidIpv6Ip = true;
        if ("".equals(ipv6Ip)) {
            getValidIpv6Ip = false;
            ipv6Ip = localAnswer.getIpv6List();
        }

        // Same family selection as in buildDirectResult: 1 keeps IPv4, 2 keeps IPv6, 3 keeps both,
        // and anything else gives "0;0".
        switch(netStack){
            case 1:
                netType = 1;
                return new DnsResult2(netType, new DnsResult2.IpEntry(ipv4Ip, getValidIpv4Ip ? 1 : 0), (DnsResult2.IpEntry) null);
            case 2:
                netType = 2;
                return new DnsResult2(netType, (DnsResult2.IpEntry)null, new DnsResult2.IpEntry(ipv6Ip, getValidIpv6Ip ? 1 : 0));
            case 3:
                netType = 3;
                return new DnsResult2(netType, new DnsResult2.IpEntry(ipv4Ip, getValidIpv4Ip ? 1 : 0), new DnsResult2.IpEntry(ipv6Ip, getValidIpv6Ip ? 1 : 0));
            default:
                return new DnsResult2(0, (DnsResult2.IpEntry)null, (DnsResult2.IpEntry)null);
        }
    }
}
