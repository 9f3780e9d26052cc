package com.ralralor.appcloner.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocksProxyReceiverTest {
    @Test
    public void aBroadcastStoresTheProxyAndAppliesItsLine() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        app.sendBroadcast(new Intent().setClassName(app, SocksProxyReceiver.class.getName())
                .putExtra("name", "office").putExtra("host", "127.0.0.1").putExtra("port", 9050)
                .putExtra("username", "u").putExtra("password", "secret").putExtra("terminate", false));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = Utils.getAppClonerClassesPreferences(app);
        assertEquals("127.0.0.1", prefs.getString(SocksProxyReceiver.PREF_KEY_API_SOCKS_PROXY_HOST, null));
        assertEquals(9050, prefs.getInt(SocksProxyReceiver.PREF_KEY_API_SOCKS_PROXY_PORT, 0));
        assertEquals("secret", prefs.getString(SocksProxyReceiver.PREF_KEY_API_SOCKS_PROXY_PASSWORD, null));
        boolean lineLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SocksProxyReceiver")) {
            assertFalse(String.valueOf(item.msg).contains("secret"));
            lineLogged |= "onReceive; line: 127.0.0.1:9050:u:*** #office".equals(item.msg);
        }
        assertTrue(lineLogged);
    }
}
