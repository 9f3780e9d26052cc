package com.dalvolin.common.accel;

/**
 * 加速服务器列表，分UDP与TCP两组
 */
public class ServerList<T> {

    public final T[] udp;
    public final T[] tcp;

    public ServerList(T[] udp, T[] tcp) {
        this.udp = udp;
        this.tcp = tcp;
    }

    /**
     * 优先返回第一个TCP服务器，没有时返回第一个UDP服务器；都没有时返回null
     */
    public T first() {
        if (tcp != null && tcp.length > 0) {
            return tcp[0];
        }
        return (udp != null && udp.length > 0) ? udp[0] : null;
    }
}
