package com.belmeno.mgpa.gradish;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * The SDK's work thread. Runs posted tasks and routes the router messages: 4 find and connect the
 * router, 6 heartbeat, 7 send tuples, 8 release the router, 9 command and 10 event to the router.
 */
public class MessageDispatcher {
    private static volatile MessageDispatcher instance = null;
    private final Handler handler;

    private MessageDispatcher() {
        HandlerThread thread = new HandlerThread(TgpaServiceNames.mainHandlerName);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                route(msg.what, (String) msg.obj);
            }
        };
    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    public Looper getLooper() {
        return handler.getLooper();
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void sendMessage(int what, String data, long delayMs) {
        handler.sendMessageDelayed(handler.obtainMessage(what, data), delayMs);
    }

    private void route(int what, String data) {
        try {
            switch (what) {
                case 4:
                    RouterManager.findAndConnectRouter();
                    break;
                case 6:
                    RouterManager.keepRouterHeartbeat();
                    break;
                case 7:
                    RouterManager.sendTuplesToRouter(data);
                    break;
                case 8:
                    RouterManager.releaseRouterConnector();
                    break;
                case 9:
                case 10:
                    RouterManager.reportToRouter(what, data);
                    break;
                default:
                    LogUtil.debug("unknown message: %d", what);
                    break;
            }
        } catch (Throwable t) {
            LogUtil.error("handle message " + what + " failed.", t);
        }
    }
}
