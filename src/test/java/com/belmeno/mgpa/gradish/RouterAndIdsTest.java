package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouterAndIdsTest {
    @Test
    public void withoutTheNativeLibraryTheRouterStaysOffAndIdsGiveTheirErrorCode() {
        DataRecorder.FeatureStatus.startRouter = true;
        RouterManager.initRouter();
        RouterManager.startRouterWithTuples("{\"tuples\":[{\"server_ip\":\"10.0.0.8\",\"server_port\":7000}]}");
        assertFalse(RouterManager.isRouterReady());

        assertEquals("-9", UidProvider.getUidWithPrefix());
        assertEquals("-9", UidProvider.getXid());
        assertEquals("-9", LiveIdReporter.getLiveId());
    }

    @Test
    public void onlyDottedIpv4ServersWithAPortMakeTuples() throws Exception {
        assertNotNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"10.0.0.8\",\"server_port\":7000}")));
        assertNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"010.0.0.8\",\"server_port\":7000}")));
        assertNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"256.0.0.8\",\"server_port\":7000}")));
        assertNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"fe80:0:0:0:0:0:0:1\",\"server_port\":7000}")));
        assertNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"10.0.0.8\",\"server_port\":-1}")));
        assertNull(IpPortTuple.parse(new JSONObject("{\"server_ip\":\"10.0.0.8\"}")));
        JSONObject json = IpPortTuple.parse(new JSONObject("{\"server_ip\":\"10.0.0.8\",\"server_port\":7000,\"client_ip\":\"192.168.1.2\"}")).toJson();
        assertEquals("192.168.1.2", json.getString("client_ip"));
        assertEquals(1, json.getInt("protocol"));
    }
}
