package com.belmeno.tgpatask.transceivertool.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseTest {

    @Test
    public void baseConfigStripsSchemeAndChecksWhitelist() {
        BaseConfig config = new BaseConfig();
        config.parseJson("{\"host\":\"https://probe.example\",\"whitelist\":[\"*.game.net\",\"Cdn.Example\"]}");

        assertEquals("probe.example", config.getHost());
        assertEquals("probe.example", config.getV6Host());
        assertTrue(config.checkDetectValidByWhiteList("a.game.net"));
        assertFalse(config.checkDetectValidByWhiteList("game.net"));
        assertTrue(config.checkDetectValidByWhiteList("cdn.example"));
        assertFalse(config.checkDetectValidByWhiteList("other.example"));
        config.parseJson("{\"whitelist\":[]}");
        assertTrue(config.checkDetectValidByWhiteList("other.example"));
    }

    @Test
    public void controlConfigMasterSwitchGatesFunctions() throws Exception {
        ControlConfig config = new ControlConfig();
        String body = "{\"switch\":{\"transceiver\":%s,\"transceiverTask\":true,\"transceiverQos\":true},"
                + "\"config\":{\"taskTaskConfig\":{\"func\":[\"ping\"]},\"qos\":{\"qosType\":\"cmcc4G\"}}}";
        assertTrue(config.parseJson(new JSONObject(String.format(body, "false"))));

        assertFalse(config.getTaskAvailable());
        assertNull(config.getQosConfig());
        assertTrue(config.getReleaseTaskFuncList().contains("ping"));
        config.parseJson(new JSONObject(String.format(body, "true")));
        assertTrue(config.getTaskAvailable());
        assertEquals("cmcc4G", config.getQosConfig().getQosType());
        assertFalse(config.parseJson(new JSONObject("{\"ret\":1}")));
    }
}
