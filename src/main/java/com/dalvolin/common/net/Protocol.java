package com.dalvolin.common.net;

/** 加速协议 */
public enum Protocol {
    UDP("UDP"),
    TCP("TCP");

    public final String description;

    Protocol(String description) {
        this.description = description;
    }
}
