/*
 * Wraps each native getter in a try block that returns the caller's default on any Throwable. This
 * also covers UnsatisfiedLinkError, which the runtime throws when the native library is not
 * loaded, so config reads never throw.
 */
package com.jalnovel.oversea.httpdns.config;

public class JniWrapper {

  public static boolean getBool(String key, boolean defaultValue) {
    try {
      return Jni.getBool(key, defaultValue);
    } catch (Throwable throwable) {
      return defaultValue;
    }
  }

  public static double getDouble(String key, double defaultValue) {
    try {
      return Jni.getDouble(key, defaultValue);
    } catch (Throwable throwable) {
      return defaultValue;
    }
  }

  public static int getInt(String key, int defaultValue) {
    try {
      return Jni.getInt(key, defaultValue);
    } catch (Throwable throwable) {
      return defaultValue;
    }
  }

  public static long getLong(String key, long defaultValue) {
    try {
      return Jni.getLong(key, defaultValue);
    } catch (Throwable throwable) {
      return defaultValue;
    }
  }

  public static String getString(String key, String defaultValue) {
    try {
      return Jni.getString(key, defaultValue);
    } catch (Throwable throwable) {
      return defaultValue;
    }
  }
}
