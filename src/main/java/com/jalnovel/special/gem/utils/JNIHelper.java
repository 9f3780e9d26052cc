/*
 * Declares the package-private native call that JniInfoSender wraps to send one string.
 */
package com.jalnovel.special.gem.utils;

class JNIHelper {
    public static native void SendInfo(String info);

}
