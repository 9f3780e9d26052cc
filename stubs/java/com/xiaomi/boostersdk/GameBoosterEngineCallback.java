package com.xiaomi.boostersdk;

/**
 * Stand-in for the Xiaomi game booster SDK's thermal listener (see GameBoosterManager).
 */
public interface GameBoosterEngineCallback {
    void onThermalControlChanged(int level);
}
