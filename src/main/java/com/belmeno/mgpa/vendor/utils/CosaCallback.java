package com.belmeno.mgpa.vendor.utils;

/**
 * Receives an OPPO game service's events as JSON text.
 */
public interface CosaCallback {
    void onCallbackContent(String content);
}
