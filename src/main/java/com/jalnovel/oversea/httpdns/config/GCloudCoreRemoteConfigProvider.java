/*
 * Implements the remote config provider interface by handing each typed lookup, with its key and
 * fallback, to the static JniWrapper getters, so a failed native call comes back as the caller's
 * default instead of an error.
 */
package com.jalnovel.oversea.httpdns.config;

import com.jalnovel.oversea.httpdns.core.config.IRemoteConfigProvider;

/**
 * Remote config provider backed by the native config getters.
 */
public final class GCloudCoreRemoteConfigProvider implements IRemoteConfigProvider {

  @Override
  public boolean getBool(String key, boolean def) {
    return JniWrapper.getBool(key, def);
  }

  @Override
  public double getDouble(String key, double def) {
    return JniWrapper.getDouble(key, def);
  }

  @Override
  public int getInt(String key, int def) {
    return JniWrapper.getInt(key, def);
  }

  @Override
  public long getLong(String key, long def) {
    return JniWrapper.getLong(key, def);
  }

  @Override
  public String getString(String key, String def) {
    return JniWrapper.getString(key, def);
  }
}
