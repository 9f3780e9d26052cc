package com.dalvolin.common.accel;

/** SDK的运行模式 */
public class SdkMode {

    public enum Mode {
        SDK, ROM
    }
}
