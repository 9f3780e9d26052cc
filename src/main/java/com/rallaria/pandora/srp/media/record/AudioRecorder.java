package com.rallaria.pandora.srp.media.record;

import java.nio.ByteBuffer;

/**
 * PCM source for MediaAudioEncoder: the microphone or the game's own audio.
 */
public interface AudioRecorder {
    int getBitRate();

    int getBitsPerSample();

    int getChannelCount();

    int getChannelMask();

    int getSampleRate();

    /** Bytes read per frame. */
    int getSamplesPerFrame();

    /** @return false when the source cannot record, e.g. without the permission */
    boolean init();

    void start();

    int read(ByteBuffer buffer, int readSize);

    int read(byte[] audioBuffer, int offsetInBytes, int sizeInBytes);

    void stop();

    void release();
}
