package com.dalvolin.common.accel;

import com.dalvolin.common.endpoint.ServerConfig;

/**
 * 服务器信息
 */
public class ServerInfo {

    /** 服务器所在的区域 */
    public enum Region {
        HR
    }

    /** 一个服务器的地址，端口-1表示用缺省端口 */
    public static class ServerEndpoint {

        public final String ip;
        public final int port;

        public ServerEndpoint(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }

    /**
     * 返回区域的HTTPS界面，取自{@link ServerConfig}当前的服务器列表
     */
    public static HttpEndpoint getEndpoint(Region region) {
        ServerEndpoint server = ServerConfig.getInstance().getServers().first();
        return server == null ? null : new HttpEndpoint("https", server.ip, server.port);
    }
}
