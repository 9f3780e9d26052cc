/*
 * Holds the final address pair of a resolution, one IPv4 and one IPv6 string, each "0" when
 * absent. Entries start as the shared EMPTY_ENTRY, a null entry passed to the constructor keeps
 * that default, and toString joins the pair as "v4;v6".
 */
package com.jalnovel.oversea.httpdns;

public final class DnsResult2 {
    public DnsResult2.IpEntry ipv4Entry=IpEntry.EMPTY_ENTRY;
    public DnsResult2.IpEntry ipv6Entry=IpEntry.EMPTY_ENTRY;
    private static final DnsResult2 EMPTY_RESULT=new DnsResult2();

    private DnsResult2(){

    }

    /**
     * ip may hold one address or, from buildFallbackResult, a comma-joined list.
     */
    public static class IpEntry {
        public String ip;
        static final IpEntry EMPTY_ENTRY=new IpEntry();
        private IpEntry(){
            this.ip ="0";
        }
        public IpEntry(String ip, int valid){
            this.ip=ip;
        }
    }

    /**
     * Only non-null entries replace the "0" defaults.
     */
    public DnsResult2(int netStack,DnsResult2.IpEntry ipv4Entry,DnsResult2.IpEntry ipv6Entry) {
        NetworkTypes.isValidNetType(netStack);
        if (ipv4Entry != null) {
            this.ipv4Entry = ipv4Entry;
        }

        if (ipv6Entry != null) {
            this.ipv6Entry = ipv6Entry;
        }
    }

    /**
     * Returns one shared instance, which serves as the initial result before any resolution.
     */
    public static DnsResult2 getEmpty() {
        return EMPTY_RESULT;
    }

    public String[] getIpPair(){
        return new String[]{ipv4Entry.ip,ipv6Entry.ip};
    }

    @Override
    public String toString() {
        String[] ipPair=getIpPair();
        return ipPair !=null && 2 == ipPair.length?ipPair[0] + ";" + ipPair[1]:"0;0";
    }
}
