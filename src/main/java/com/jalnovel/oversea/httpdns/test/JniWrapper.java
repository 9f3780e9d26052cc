package com.jalnovel.oversea.httpdns.test;

/**
 * The class whose public static (String) methods Platform.sendMessage(Message) calls by name; the
 * HttpDns message channel has no such messages, so it declares none.
 */
public final class JniWrapper {
}
