/*
 * Callback run by the connectivity receiver after a network type change.
 */
package com.jalnovel.oversea.httpdns.core;

public interface NetworkChangeListener {

  void onChange();
}
