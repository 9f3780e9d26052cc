package com.tencent.hawk.bridge;

import java.util.UUID;

/**
 * Run-time state of the APM SDK: one session id for the life of the process.
 */
public class RTState {
    private static final String sUniversalSessionId = UUID.randomUUID().toString();

    public static String getUniversalSessionId() {
        return sUniversalSessionId;
    }
}
