/*
 * Groups a server's scheme name, host string, HttpEndpoint address and Settings into one immutable
 * value set once by the constructor.
 */
package com.dalvolin.common.accel;

import com.dalvolin.common.net.Settings;

/**
 * 基础服务器参数
 *
 */
public class Endpoint {

    public final String scheme;
    public final String host;
    public final HttpEndpoint address;
    public final Settings settings;

    public Endpoint(String scheme, String host, HttpEndpoint address, Settings settings) {
        this.scheme = scheme;
        this.host = host;
        this.address = address;
        this.settings = settings;
    }

}
