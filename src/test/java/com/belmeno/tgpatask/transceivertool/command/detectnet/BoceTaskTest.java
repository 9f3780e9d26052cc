package com.belmeno.tgpatask.transceivertool.command.detectnet;

import static org.junit.Assert.assertEquals;

import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoceTaskTest {

    private static NetworkData probe(long sendTime, long recvTime, boolean answered) {
        NetworkData data = new NetworkData();
        data.mSendTime = sendTime;
        data.mRecvTime = recvTime;
        data.mResult = answered;
        return data;
    }

    @Test
    public void averagesOfAProbeWithALostPacketAreOverTheAnsweredPackets() {
        BoceTask tcp = new BoceTask("boce", 1, "boce", new HashMap<>(), "");
        tcp.checkTCPResult(new ArrayList<>(Arrays.asList("5", "10;30", "20;50", "40;-1")));
        assertEquals("3", tcp.result.get("send_pkg"));
        assertEquals("15.0", tcp.result.get("send_pkg_avg_time"));
        assertEquals("40.0", tcp.result.get("rece_pkg_avg_time"));

        BoceTask udp = new BoceTask("boce", 2, "boce", new HashMap<>(), "");
        udp.checkUDPResult(new ArrayList<>(Arrays.asList(probe(10, 30, true), probe(20, 50, true), probe(40, 0, false))));
        assertEquals("15.0", udp.result.get("send_pkg_avg_time"));
        assertEquals("40.0", udp.result.get("rece_pkg_avg_time"));
    }
}
