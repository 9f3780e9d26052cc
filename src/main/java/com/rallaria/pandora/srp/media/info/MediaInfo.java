/*
 * Maps a definition level to an encoder bitrate in bits per second. For each level, a user setting
 * whose key is built from KEY_CST_BITRATE and the level number wins. Its fallback comes from
 * DefaultSettings, which is handed the matching built-in constant (1.2, 2.5 or 4 Mbps). Any other
 * level returns HIGH_BITRATE without reading settings.
 */
package com.rallaria.pandora.srp.media.info;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

public class MediaInfo {

    public static final int LOW_DEFINITION = 1;
    public static final int STANDARD_DEFINITION = 2;
    public static final int HIGH_DEFINITION = 3;

    public static int LOW_BITRATE = 1200000;
    public static int MID_BITRATE = 2500000;
    public static int HIGH_BITRATE = 4000000;
    public static int DEFAULT_FRAMERATE = 15;

    public static final String TAG = "PSR MediaInfo";

    public static int getBitRate(int valueType) {
        int bitRate = HIGH_BITRATE;

        switch (valueType) {
            case HIGH_DEFINITION:
                bitRate = UserSettings.getInt(UserSettings.KEY_CST_BITRATE + 3, DefaultSettings.getInstance().getHighBitRate(HIGH_BITRATE));
                break;
            case STANDARD_DEFINITION:
                bitRate = UserSettings.getInt(UserSettings.KEY_CST_BITRATE + 2, DefaultSettings.getInstance().getNormalBitRate(MID_BITRATE));
                break;
            case LOW_DEFINITION:
                bitRate = UserSettings.getInt(UserSettings.KEY_CST_BITRATE + 1, DefaultSettings.getInstance().getLowBitRate(LOW_BITRATE));
                break;
        }
        return bitRate;
    }

}
