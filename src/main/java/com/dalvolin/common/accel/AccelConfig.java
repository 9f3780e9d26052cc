/*
 * Immutable value holding one app's acceleration settings: its uid, name, label, mode, protocol,
 * the foreign and fake flags, and white and black lists of port ranges and IPs. equals compares
 * the fields one by one, and toString renders them on one line for logs.
 */
package com.dalvolin.common.accel;

import com.dalvolin.common.IoUtils;
import com.dalvolin.common.net.Protocol;

public class AccelConfig {

    public final int uid;
    public final String name;
    public final String label;
    public final int mode;
    public final Protocol protocol;   // 加速协议
    public final boolean foreign;
    private final boolean fake;  // 是否用的是假加速

    /**
     * The four lists are kept as the Iterables passed in. Equality compares them through
     * IoUtils.isEqual.
     */
    public final Iterable<Ports.PortRange> whitePorts;
    public final Iterable<Ports.PortRange> blackPorts;
    public final Iterable<String> whiteIps;
    public final Iterable<String> blackIps;

    public AccelConfig(int uid, String name, String label, int mode, Protocol protocol, boolean foreign, boolean fake, Iterable<Ports.PortRange> whitePorts, Iterable<Ports.PortRange> blackPorts, Iterable<String> whiteIps, Iterable<String> blackIps) {
        this.uid = uid;
        this.name = name;
        this.label = label;
        this.mode = mode;
        this.protocol = protocol;
        this.foreign = foreign;
        this.fake = fake;
        this.whitePorts = whitePorts;
        this.blackPorts = blackPorts;
        this.whiteIps = whiteIps;
        this.blackIps = blackIps;
    }

    /**
     * 判断是否是假加速的配置
     *
     * @return 返回是否是假加速的配置
     */
    public boolean isFake() {
        return fake;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof AccelConfig)) {
            return false;
        }
        AccelConfig that = (AccelConfig) other;
        // mode is not part of this comparison, so two configs that differ only in mode are equal.
        // protocol is compared by reference with ==, and the text and list fields go through
        // IoUtils.isEqual.
        return this.uid == that.uid &&
                this.protocol == that.protocol &&
                this.foreign == that.foreign &&
                this.fake == that.fake &&
                IoUtils.isEqual((Object) this.name, (Object) that.name) &&
                IoUtils.isEqual((Object) this.label, (Object) that.label) &&
                IoUtils.isEqual(this.whitePorts, that.whitePorts) &&
                IoUtils.isEqual(this.blackPorts, that.blackPorts) &&
                IoUtils.isEqual(this.whiteIps, that.whiteIps) &&
                IoUtils.isEqual(this.blackIps, that.blackIps);
    }

    @Override
    public String toString() {
        // Reads protocol.description, so a config with a null protocol throws NullPointerException
        // here. label and mode are not printed.
        return String.format(
                Defaults.LOCALE,
                "[%s (uid=%d), protocol=%s, foreign=%b, fake=%b, white-ports='%s', black-ports='%s', white-ips='%s', black-ips='%s']",
                name, uid, protocol.description, foreign, fake, whitePorts, blackPorts, whiteIps, blackIps);
    }
}
