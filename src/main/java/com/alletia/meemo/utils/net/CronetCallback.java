package com.alletia.meemo.utils.net;

import org.chromium.net.CronetEngine;

/** Outcome of {@link CronetManager#initialize}: the engine and where it came from, or nulls. */
public interface CronetCallback {
    void onResult(CronetEngine engine, CoreNet.CronetType type, Throwable error);
}
