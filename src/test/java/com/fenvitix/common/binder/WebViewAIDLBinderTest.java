package com.fenvitix.common.binder;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.fenvitix.webview.WebViewAIDL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewAIDLBinderTest {
    @Test
    public void logLinesKeepTheirLevelAndBlankOrUnknownOnesAreDropped() throws Exception {
        WebViewAIDL log = WebViewAIDL.Stub.asInterface(new WebViewAIDLBinder());
        ShadowLog.clear();
        log.writeLog(WebViewAIDLBinder.LOG_LEVEL.DEBUG, "page started");
        log.writeLog(WebViewAIDLBinder.LOG_LEVEL.ERROR, "page failed");
        log.writeLog(WebViewAIDLBinder.LOG_LEVEL.WARN, "   ");
        log.writeLog(7, "unknown level");

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INTL")) {
            lines.add(item.type + " " + item.msg);
        }
        assertEquals(List.of(Log.DEBUG + " page started", Log.ERROR + " page failed"), lines);
    }
}
