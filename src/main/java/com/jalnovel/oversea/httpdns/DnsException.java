/*
 * Checked exception whose message is the DNS status string given to it.
 */
package com.jalnovel.oversea.httpdns;

public class DnsException extends Exception {

    public DnsException(String status) {
        super(status);
    }
}
