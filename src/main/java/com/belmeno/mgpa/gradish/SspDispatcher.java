package com.belmeno.mgpa.gradish;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Sends game data to the vendor's SSP from the SDK's SSP thread ("tgpa_SpaCollector"), in the
 * order it came.
 */
public class SspDispatcher {
    private static volatile SspDispatcher instance = null;
    private final Handler handler;

    private SspDispatcher() {
        HandlerThread thread = new HandlerThread(TgpaServiceNames.spaCollectorName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SspDispatcher getInstance() {
        if (instance == null) {
            synchronized (SspDispatcher.class) {
                if (instance == null) {
                    instance = new SspDispatcher();
                }
            }
        }
        return instance;
    }

    public void sendGameData(final int key, final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VendorSync.sendGameInfoToSsp(key, value, null);
            }
        });
    }
}
