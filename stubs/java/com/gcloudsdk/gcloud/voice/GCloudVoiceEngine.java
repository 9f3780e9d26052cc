package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the GCloudVoice SDK's engine (a vendor voice SDK whose service can't be had here).
 * It keeps the SDK's call order: SetAppInfo and Init before anything else (otherwise 4105), and
 * callbacks queued by a request are delivered to the notify listener only by Poll, on the polling
 * thread. There is no voice service: an applied message key succeeds locally (code 0), and a
 * real-time speech request ends, when recording stops, with code 1 and no text.
 */
public class GCloudVoiceEngine {
    public static final int NEED_INIT = 4105;
    public static final int NO_SERVICE = 1;

    private static GCloudVoiceEngineExtension instance;

    protected final Queue<Runnable> pending = new ArrayDeque<>();
    protected IGCloudVoiceNotify notify;
    protected boolean inited;
    private String appId;
    private boolean paused;

    public static synchronized GCloudVoiceEngine getInstance() {
        if (instance == null) instance = new GCloudVoiceEngineExtension();
        return instance;
    }

    public int SetAppInfo(String appID, String appKey, String openID) {
        appId = appID;
        return 0;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }

    public int Init() {
        if (appId == null) return NEED_INIT;
        inited = true;
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return 0;
    }

    public int SetMode(int mode) {
        return inited ? 0 : NEED_INIT;
    }

    public int ApplyMessageKey(int msTimeout) {
        if (!inited) return NEED_INIT;
        synchronized (pending) {
            pending.add(() -> notify.OnApplyMessageKey(0));
        }
        return 0;
    }

    public int Poll() {
        if (!inited) return NEED_INIT;
        if (paused) return 0;
        while (true) {
            Runnable r;
            synchronized (pending) {
                r = pending.poll();
            }
            if (r == null) return 0;
            if (notify != null) r.run();
        }
    }

    public int Pause() {
        paused = true;
        return 0;
    }

    public int Resume() {
        paused = false;
        return 0;
    }
}
