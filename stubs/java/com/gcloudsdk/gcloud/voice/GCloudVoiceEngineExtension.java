package com.gcloudsdk.gcloud.voice;

/**
 * Stand-in for the GCloudVoice SDK's engine extension (a vendor voice SDK whose service can't be
 * had here): server set-up and real-time speech-to-text recording. See {@link GCloudVoiceEngine}.
 */
public class GCloudVoiceEngineExtension extends GCloudVoiceEngine {
    private long recordStart;
    private int reqId;

    public int SetServerInfo(String serverInfo) {
        return 0;
    }

    public int RSTSStartRecording(int srcLang, int[] targetLangs, int targetCount, int flags, int maxMs, String extra) {
        if (!inited) return NEED_INIT;
        recordStart = System.currentTimeMillis();
        reqId++;
        return 0;
    }

    public int RSTSStopRecording() {
        if (!inited) return NEED_INIT;
        if (recordStart == 0) return NO_SERVICE;
        int duration = (int) (System.currentTimeMillis() - recordStart);
        int id = reqId;
        recordStart = 0;
        synchronized (pending) {
            pending.add(() -> notify.OnRSTS(NO_SERVICE, NO_SERVICE, id, "", "", "", duration, ""));
        }
        return 0;
    }
}
