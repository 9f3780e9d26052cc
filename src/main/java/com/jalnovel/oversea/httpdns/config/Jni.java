/*
 * Declares the native typed config getters; each takes a key plus a default value, and all calls
 * go through JniWrapper.
 */
package com.jalnovel.oversea.httpdns.config;

public final class Jni {

  public static native boolean getBool(String key, boolean defaultValue);

  public static native double getDouble(String key, double defaultValue);

  public static native int getInt(String key, int defaultValue);

  public static native long getLong(String key, long defaultValue);

  public static native String getString(String key, String defaultValue);
}
