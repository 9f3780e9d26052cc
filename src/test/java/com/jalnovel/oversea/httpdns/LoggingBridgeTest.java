package com.jalnovel.oversea.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jalnovel.oversea.httpdns.base.log.AndroidLogNode;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.log.GCloudLogNode;
import com.jalnovel.special.gem.utils.JniInfoSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoggingBridgeTest.ConsoleJni.class, LoggingBridgeTest.GemJni.class},
        instrumentedPackages = {"com.jalnovel.oversea.httpdns.log", "com.jalnovel.special.gem.utils"})
public class LoggingBridgeTest {
    static final List<String> console = new ArrayList<>();
    static final List<String> sent = new ArrayList<>();

    /** Plays libraries' native console log. */
    @Implements(com.jalnovel.oversea.httpdns.log.Jni.class)
    public static class ConsoleJni {
        @Implementation
        protected static void logWrite2(int level, String msg) {
            console.add(level + " " + msg);
        }
    }

    /** Plays the special.gem native receiver. */
    @Implements(className = "com.jalnovel.special.gem.utils.JNIHelper")
    public static class GemJni {
        @Implementation
        protected static void SendInfo(String info) {
            sent.add(info);
        }
    }

    @Before
    public void setUp() {
        console.clear();
        sent.clear();
    }

    @Test
    public void linesAtOrAboveTheLevelReachLogcatAndTheNativeConsole() {
        DnsLog.addLogNode(new AndroidLogNode());
        DnsLog.addLogNode(new GCloudLogNode());
        DnsLog.setLogLevel(Log.INFO);

        DnsLog.d("dropped %d", 1);
        DnsLog.w(new IllegalStateException("boom"), "lookup of %s failed", "a.game.example");
        DnsLog.e("100% plain");

        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("HttpDns");
        assertEquals(Log.WARN, logcat.get(0).type);
        assertTrue(logcat.get(0).msg.startsWith("lookup of a.game.example failed\njava.lang.IllegalStateException: boom"));
        assertEquals("100% plain", logcat.get(1).msg);
        assertEquals(2, logcat.size());
        assertTrue(console.get(0).startsWith("2 [HttpDns]lookup of a.game.example failed\n"));
        assertEquals("4 [HttpDns]100% plain", console.get(1));
        assertFalse(console.toString().contains("dropped"));
    }

    @Test
    public void longLinesAreSplitForTheNativeConsole() {
        char[] line = new char[9000];
        Arrays.fill(line, 'x');
        new GCloudLogNode().println(Log.INFO, "t", new String(line), null);
        assertEquals(3, console.size());
        assertEquals(4000 + "1 [t]".length(), console.get(0).length());
        assertEquals(1000 + "1 [t]".length(), console.get(2).length());
    }

    @Test
    public void specialGemInfoReachesItsNativeSender() {
        JniInfoSender.sendInfo("fps=60");
        assertEquals(Arrays.asList("fps=60"), sent);
    }
}
