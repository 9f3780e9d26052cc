/*
 * Declares a single no-argument method, bindCallBack, for implementers to supply.
 */
package com.belmeno.mgpa.vendor.utils;

public interface CallBackBinder {
    void bindCallBack();
}
