package com.dalvolin.common.endpoint;

import com.dalvolin.common.accel.ServerInfo;
import com.dalvolin.common.accel.ServerList;

/**
 * This class is responsible for managing server configurations. It holds a
 * reference to a static instance of the ServerConfig class and provides a way
 * to update the server information.
 */
public class ServerConfig {

    private static final ServerConfig INSTANCE = new ServerConfig();

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Updates the server configuration with new endpoint information.
     *
     * @param udp The first array of server endpoints.
     * @param tcp The second array of server endpoints.
     */
    public void update(ServerInfo.ServerEndpoint[] udp, ServerInfo.ServerEndpoint[] tcp) {
        // The static holder is replaced as a whole on every call, so any previous list is dropped
        // rather than merged.
        ServerHolder.update(udp, tcp);
    }

    /**
     * Returns the server list in use: the last update, or the default list.
     */
    public ServerList<ServerInfo.ServerEndpoint> getServers() {
        return ServerHolder.servers;
    }

    /**
     * Holds the server list. When both given arrays are empty or null,
     * the default server list is used.
     */
    static class ServerHolder {

        private static ServerList<ServerInfo.ServerEndpoint> servers = new DefaultServerList();

        static void update(ServerInfo.ServerEndpoint[] udp, ServerInfo.ServerEndpoint[] tcp) {
            // A single non-empty array is enough to replace the defaults; the other array is
            // passed on as given, possibly null.
            if ((udp != null && udp.length > 0) || (tcp != null && tcp.length > 0)) {
                servers = new ServerList<>(udp, tcp);
            } else {
                servers = new DefaultServerList();
            }

        }

        private static class DefaultServerList extends ServerList<ServerInfo.ServerEndpoint> {
            DefaultServerList() {
                // The fallback list holds one endpoint in the first array and no second array.
                super(new ServerInfo.ServerEndpoint[]{new ServerInfo.ServerEndpoint("120.196.166.156", -1)}, null);
            }
        }
    }
}
