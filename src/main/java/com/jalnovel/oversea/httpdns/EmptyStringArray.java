/*
 * Shared zero-length IP array, used in place of null arrays.
 */
package com.jalnovel.oversea.httpdns;

public interface EmptyStringArray {
    /**默认为空数组*/
    String[] EMPTY_IPS=new String[0];
}
