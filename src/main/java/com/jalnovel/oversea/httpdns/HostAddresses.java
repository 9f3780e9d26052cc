/*
 * Holds a host's IP array and substitutes the shared empty array for null.
 */
package com.jalnovel.oversea.httpdns;

public class HostAddresses {
    protected String[] ips;

    public HostAddresses(String[] hostIps) {
        this.ips = EmptyStringArray.EMPTY_IPS;
        if (hostIps != null) {
            this.ips = hostIps;
        }

    }
}
