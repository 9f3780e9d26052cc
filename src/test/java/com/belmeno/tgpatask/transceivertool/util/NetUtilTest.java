package com.belmeno.tgpatask.transceivertool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TgpaServer;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.TransceiverManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

    private static void setActive(int type, int subtype) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(type, info);
    }

    @Test
    public void networkStateNamesWifiAndMobileGenerations() {
        Application app = RuntimeEnvironment.getApplication();
        setActive(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", NetUtil.getNetworkState(app));
        setActive(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", NetUtil.getNetworkState(app));
        setActive(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WIFI", NetUtil.getNetworkState(app));
    }

    @Test
    public void networkChangeIsRecordedWithOldAndNewType() throws Exception {
        TgpaServer server = TransceiverManagerTest.initManager(false);
        TransceiverManager.getInstance().setTaskConfig("{\"switch\":{\"transceiver\":true,\"transceiverNetChange\":true},\"config\":{}}");
        assertTrue(NetUtil.getNetworkProtocol().startsWith("INET"));
        TransceiverManager.getInstance().netaccesstype = "4G";
        NetworkChangeMonitor.getInstance().register();
        long start = System.currentTimeMillis();
        setActive(ConnectivityManager.TYPE_WIFI, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        String change = "";
        for (int i = 0; i < 50 && change.isEmpty(); i++) {
            Thread.sleep(100);
            change = NetworkChangeMonitor.getInstance().getNetworkChangeInfo(start, System.currentTimeMillis() + 1);
        }
        assertTrue(change, change.endsWith(" 4G WIFI;"));
        NetworkChangeMonitor.getInstance().unregister();
        server.server.shutdown();
    }
}
