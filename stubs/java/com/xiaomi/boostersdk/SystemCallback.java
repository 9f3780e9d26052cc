package com.xiaomi.boostersdk;

/**
 * Stand-in for the Xiaomi game booster SDK's system event listener (see GameBoosterManager).
 */
public interface SystemCallback {
    void systemCallback(String key, String value);
}
