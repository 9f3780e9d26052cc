package com.belmeno.tgpatask.transceivertool.command.detectnet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> parse(String output) throws Exception {
        Method parse = PingTask.class.getDeclaredMethod("parseDetailFromPing", String.class);
        parse.setAccessible(true);
        return (HashMap<String, String>) parse.invoke(new PingTask("ping", 1, "ping", new HashMap<>(), ""), output);
    }

    @Test
    public void summaryGivesLossFromReceivedCount() throws Exception {
        HashMap<String, String> partial = parse("64 bytes from 10.0.0.1: icmp_seq=1 ttl=57 time=3.1 ms\n"
                + "--- 10.0.0.1 ping statistics ---\n10 packets transmitted, 8 received, 20% packet loss, time 9013ms\n"
                + "rtt min/avg/max/mdev = 2.1/3.1/4.5/0.4 ms\n");
        assertEquals("20.0", partial.get("pkg_loss_rate"));
        assertEquals("8.0", partial.get("rece_pkg"));
        assertEquals("57", partial.get("ttl"));
        assertEquals("4.5", partial.get("max_rtt"));

        HashMap<String, String> lost = parse("--- 10.0.0.1 ping statistics ---\n3 packets transmitted, 0 received, 100% packet loss, time 2000ms\n");
        assertEquals("100.0", lost.get("pkg_loss_rate"));
        assertEquals("0.0", lost.get("rece_pkg"));
    }
}
