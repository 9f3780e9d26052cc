/*
 * Declares an abstract base type with no members; subclasses inherit nothing from it.
 */
package com.jalnovel.oversea.httpdns;

abstract public class HttpDnsBase {
}
