/*
 * Implements the web view AIDL stub's log call, forwarding each non-blank message to INTLLog at
 * the level given.
 */
package com.fenvitix.common.binder;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.webview.WebViewAIDL;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WebViewAIDLBinder extends WebViewAIDL.Stub {
    /**
     * Level codes sent by the remote caller; a level outside 1 to 4 matches no case and logs
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LOG_LEVEL {
        int DEBUG = 1;
        int INFO  = 2;
        int WARN  = 3;
        int ERROR = 4;
    }

    @Override
    public void writeLog(int level, String msg) {
        // Logging failures are caught here instead of being returned to the calling process.
        try {
            // Blank input such as "  " returns before the switch.
            if (msg == null ||  msg.trim().length() == 0) return;
            switch (level){
                case LOG_LEVEL.DEBUG: {
                    INTLLog.d(msg);
                    break;
                }
                case LOG_LEVEL.INFO:{
                    INTLLog.i(msg);
                    break;
                }
                case LOG_LEVEL.WARN:{
                    INTLLog.w(msg);
                    break;
                }
                case LOG_LEVEL.ERROR:{
                    INTLLog.e(msg);
                    break;
                }
            }
        } catch (Exception ignored) {}
    }
}
