/*
 * Tags captured audio with a source type, SYSTEM (1) or IN_GAME_AUDIO (2), set directly or from a
 * game-capture flag, plus constants naming audio engines.
 */
package com.rallaria.pandora.srp.media.info;

public class AudioSource {


    public static final int SYSTEM = 1;
    public static final int IN_GAME_AUDIO = 2;

    public int type;

    public AudioSource(int type) {

        this.type = type;
    }

    public int getAudioType() {
        return type;
    }


    public static class MusicEngineType {

        public static final int TYPE_UNKNOWN = 1;
        public static final int TYPE_WWISE = 2;

        public static final String FMOD = "Fmod";
        public static final String WWISE = "Wwise";
    }

    public AudioSource(boolean isGameCapture) {
        this.type = isGameCapture ? IN_GAME_AUDIO : SYSTEM;
    }
}
