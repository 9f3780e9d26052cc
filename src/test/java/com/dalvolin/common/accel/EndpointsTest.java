package com.dalvolin.common.accel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dalvolin.common.endpoint.ServerConfig;
import com.dalvolin.common.net.Protocol;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Server list, HTTP endpoints and acceleration configs. */
public class EndpointsTest {

    @Test
    public void theServerListFallsBackToTheDefaultServer() {
        ServerConfig config = ServerConfig.getInstance();
        config.update(new ServerInfo.ServerEndpoint[]{new ServerInfo.ServerEndpoint("127.0.0.1", 9000)}, null);
        assertEquals("https://127.0.0.1:9000", ServerInfo.getEndpoint(ServerInfo.Region.HR).toString());
        config.update(new ServerInfo.ServerEndpoint[0], new ServerInfo.ServerEndpoint[0]);
        assertEquals("https://120.196.166.156", ServerInfo.getEndpoint(ServerInfo.Region.HR).toString());
    }

    @Test
    public void parseReadsSchemeHostAndPort() {
        HttpEndpoint endpoint = HttpEndpoint.parse("HTTPS://example.org:8443/path?q=1");
        assertEquals("HTTPS", endpoint.scheme);
        assertEquals("example.org", endpoint.host);
        assertEquals(8443, endpoint.port);
        assertEquals(-1, HttpEndpoint.parse("http://example.org").port);
        assertNull(HttpEndpoint.parse("http://example.org:0"));
        assertNull(HttpEndpoint.parse("http://example.org:99999"));
        assertNull(HttpEndpoint.parse("ftp://example.org"));
        assertNull(HttpEndpoint.parse(""));
        assertEquals(new HttpEndpoint(null, "h", -1), HttpEndpoint.parse("http://h"));
    }

    private static AccelConfig config(int mode, boolean fake, Ports.PortRange... white) {
        return new AccelConfig(10001, "game", "Game", mode, Protocol.UDP, false, fake,
                Arrays.asList(white), null, Collections.singletonList("1.2.3.4"), null);
    }

    @Test
    public void configsCompareByContentButNotByMode() {
        assertEquals(config(1, false, new Ports.PortRange(1, 9)), config(2, false, new Ports.PortRange(1, 9)));
        assertNotEquals(config(1, false, new Ports.PortRange(1, 9)), config(1, false, new Ports.PortRange(1, 8)));
        assertNotEquals(config(1, false), config(1, true));
        assertEquals("[game (uid=10001), protocol=UDP, foreign=false, fake=false, white-ports='[1-9]', black-ports='null',"
                + " white-ips='[1.2.3.4]', black-ips='null']", config(1, false, new Ports.PortRange(1, 9)).toString());
    }
}
