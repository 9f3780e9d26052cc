package com.tencent.hawk.bridge;

/**
 * Static device facts for APM packets.
 */
public class DevPacket {

    public static int getCpuCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }
}
