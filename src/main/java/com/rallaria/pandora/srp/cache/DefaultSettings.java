/*
 * Reads recording defaults from a UTF-8 properties file in the app assets into one shared
 * Properties object. The file is loaded lazily on the first lookup and then kept for the process.
 * Each named getter goes through getProperty(key), which calls init() first, so the file is read
 * once under a lock guarded by a volatile flag. A missing key comes back as an empty string, which
 * the int and boolean overloads convert with the caller's default.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;
import android.graphics.PointF;

import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.StringUtils;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DefaultSettings {

    private static final String TAG = "PSR DefaultSettings";

    public static final int ORIENTATION_PORTRAIT = 1;  //竖屏
    public static final int ORIENTATION_LANDSCAPE = 2; //横屏

    /**
     * Asset file read by loadAssetProperties; the constants below, showForceStopRecordWarn
     * included, are property names looked up in it.
     */
    private static final String RECORD_CONFIG_FILE_NAME = "record_config.cfg";
    private static final String KEY_SUPPORTED_INTERRUPT = "IsSupportRecordPauseAndRestart";
    private static final String KEY_SUPPORTED_GALLERY = "IsSupportGallery";
    private static final String KEY_SUPPORTED_MEDIA_KEY_PROFILE = "IsSupportMediaKeyProfile";
    private static final String KEY_BGM_AUDIO_COUNT = "BgmAudioCount";
    private static final String KEY_SUPPORTED_MUSIC_IN_GAME = "IsSupportGameInnerMusic";
    private static final String KEY_MUSIC_ENGINE_IN_GAME = "GameInnerMusicEngine";
    private static final String KEY_ENABLE_MATER_MASK = "EnableWaterMask";
    private static final String KEY_FREE_RECORD_MIN_DURATION = "FreeRecordMinDuration";
    private static final String KEY_LOW_BITRATE= "LowBitrate";
    private static final String KEY_NORMAL_BITRATE= "NormalBitrate";
    private static final String KEY_HIGHEST_BITRATE = "HighestBitrate";
    private static final String showForceStopRecordWarn = "ShowForceStopRecordWarn";
    private static final String KEY_Reuse_SR_Permission = "ReuseScreenRecordPermission";


    private Properties mAssetProperties;
    /**
     * Volatile so that the unlocked check in init() sees a load completed by another thread.
     */
    private volatile boolean isInit;
    /**
     * Created eagerly at class load; the asset file is read only later, on the first init().
     */
    private static final DefaultSettings mInstance = new DefaultSettings();
    private Context mContext;

    public static DefaultSettings getInstance() {
        return mInstance;
    }


    /**
     * Always replaces mAssetProperties with a fresh object before reading, so a failed open leaves
     * an empty, non-null set in which lookups miss.
     */
    private void loadAssetProperties(Context context) {
        mAssetProperties = new Properties();
        InputStream ins = null;
        try {
            ins = context.getAssets().open(RECORD_CONFIG_FILE_NAME);
            InputStreamReader inputStreamReader = new InputStreamReader(ins, "UTF-8"); //要注意编码
            mAssetProperties.load(inputStreamReader);
        } catch (Exception e1) {
            // a missing or unreadable config leaves the properties empty
        } finally {
            // Only the stream from open() is closed; a close failure is logged and not rethrown.
            if(ins != null){
                try {
                    ins.close();
                } catch(Exception e2) {
                    LogUtil.e(TAG, "load asset properties close failed: " + e2);
                }
            }
        }
    }

    public boolean getSupportGallery() {
        return getProperty(KEY_SUPPORTED_GALLERY, false);
    }

    public boolean getSupportInterrupt() {
        return getProperty(KEY_SUPPORTED_INTERRUPT, false);
    }

    public int getBGMAudioCount(int defaultValue) {
        return getProperty(KEY_BGM_AUDIO_COUNT, defaultValue);
    }

    public boolean getSupportMusicInGame() {
        return getProperty(KEY_SUPPORTED_MUSIC_IN_GAME, false);
    }

    public String getMusicEngineInGame() {
        return getProperty(KEY_MUSIC_ENGINE_IN_GAME);
    }

    public boolean getSupportMediaKeyProfile() {
        return getProperty(KEY_SUPPORTED_MEDIA_KEY_PROFILE, true);
    }

    public boolean getEnableWaterMask() {
        return getProperty(KEY_ENABLE_MATER_MASK, true);
    }

    /**
     * The y value is flipped as 1 - y, so a configured y of 0.25 gives 0.75, while x is used as
     * read; both are converted with 0 passed as the default.
     */
    public PointF getDefaultManualRecorderPosition() {
        String x = getProperty("x");
        String y = getProperty("y");
        float xF = StringUtils.transStringToSafe(x, Float.valueOf(0.f)).floatValue();
        float yF = StringUtils.transStringToSafe(y, Float.valueOf(0.f)).floatValue();

        return new PointF(xF,1 - yF);
    }

    /**
     * Zero or negative values are rejected: with the key set to 0 and defaultValue 3000 the result
     * is 3000, and with 5000 it is 5000.
     */
    public int getFreeRecordMinDuration(int defaultValue) {
        int duration = getProperty(KEY_FREE_RECORD_MIN_DURATION, defaultValue);
        if(duration <= 0) {
            return  defaultValue;
        } else {
            return duration;
        }
    }

    public int getLowBitRate(int defaultValue) {
        return getProperty(KEY_LOW_BITRATE, defaultValue);
    }

    public int getNormalBitRate(int defaultValue) {
        return getProperty(KEY_NORMAL_BITRATE, defaultValue);
    }

    public int getHighBitRate(int defaultValue) {
        return getProperty(KEY_HIGHEST_BITRATE, defaultValue);
    }

    /**
     * True only when the value converts to exactly 1, with 1 passed as the fallback; "0" or "2"
     * turns the warning off.
     */
    public boolean isShowForceStopRecordWarn() {
        return StringUtils.transStringToSafe(getProperty(showForceStopRecordWarn), Integer.valueOf(1)).intValue() == 1;
    }

    /**
     * Double-checked loading: the unlocked test skips the lock after the first load, and the test
     * inside the lock stops two racing threads from loading twice. isInit is set only after
     * loading returns. SRCommon.getContext() must be non-null by the first call, because its
     * application context is taken inside the lock.
     */
    public void init() {
        if (isInit) {
            return;
        }
        if (mContext == null) {
            mContext = SRCommon.getContext();
        }
        synchronized (this) {
            if (!isInit) {
                Context context = mContext.getApplicationContext();
                loadAssetProperties(context);
                isInit = true;
            }
        }
    }

    public String getProperty(String key) {
        init();
        return getProperty(key, "");
    }

    /**
     * Does not call init(), so before the first load it returns null whatever default is given;
     * once loaded, an absent key yields defaultValue.
     */
    public String getProperty(String key, String defaultValue) {
        if(mAssetProperties == null){
            return null;
        }
        String value = mAssetProperties.getProperty(key);
        if (value == null) {
            value = mAssetProperties.getProperty(key);
            LogUtil.i(TAG, "try read from assets debug config: [" + key + "=" + value + "]");
        }
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * The string is empty when the key is absent, and it is handed to
     * StringUtils.transStringToSafe together with defaultValue.
     */
    public int getProperty(String key, int defaultValue) {
        String value = getProperty(key);
        return StringUtils.transStringToSafe(value, Integer.valueOf(defaultValue)).intValue();
    }

    /**
     * An empty or absent value returns defaultValue directly, so getSupportMediaKeyProfile and
     * getEnableWaterMask stay true when the file lacks their keys.
     */
    public boolean getProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            return StringUtils.transStringToSafe(value, defaultValue).booleanValue();
        }
    }
}
