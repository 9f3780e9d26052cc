package com.rallaria.pandora.srp.sdk;

/**
 * Called by the native MMCodecSdk while VideoCutMerge runs: progress, then the cut times.
 */
public interface RecordCallback {
    void onStatus(int statusCode, int speed, VideoCutAudioInfo[] videoCutAudioInfo);

    void onVideoTime(long[][] timestamps, long[][] actualTimestamps, VideoCutAudioInfo[] videoCutAudioInfo);
}
