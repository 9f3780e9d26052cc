/*
 * Java front end to a native media library that decodes audio and video, merges cut clips and
 * records audio. The static initializer loads the native libraries, and it creates the single
 * instance afterwards whether or not loading succeeded. It records the outcome in isLoadSuccess,
 * and systemLoadLibrary lets callers retry the load later. Every other method is native, so
 * callers should check isSystemLoadSuccess first, because calling a native method whose library is
 * not loaded throws UnsatisfiedLinkError.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * 多媒体解码库。解码视频和音频，并生成目标格式音频
 *
 */
@SuppressWarnings({"JniMissingFunction", "unused"})
public class MMCodecSdk {
    private static final String TAG = "PSR MMCodecSdk";
    private static volatile MMCodecSdk sInstance;
    // Shared by the static initializer and systemLoadLibrary; it is true only after both avbase
    // and MMCodecSdk have loaded without error.
    private static boolean isLoadSuccess;

    private MMCodecSdk() {
    }

    public static MMCodecSdk getInstance() {
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return isLoadSuccess;
    }

    // Retries only after an earlier failure. It never loads WGRecorder, but it loads avbase before
    // MMCodecSdk just as the static initializer does.
    public void systemLoadLibrary() {
        LogUtil.i(TAG, "systemLoadLibrary");
        if (!isLoadSuccess) {
            try {
                System.loadLibrary("avbase");
                System.loadLibrary("MMCodecSdk");
                isLoadSuccess = true;
                LogUtil.i(TAG, "isloadSuccess true: ");
            } catch (UnsatisfiedLinkError e) {
                isLoadSuccess = false;
                LogUtil.e(TAG, e.getMessage(), e);
            }
        }
    }

    //读取声音
    public native int ReadAudioData(ByteBuffer audioData, int sizeInBytes);

    public native int ReadAudioBytes(byte[] audioBytes, int sizeInBytes);

    //setVariableIsRecording
    public native void EnableVariableIsRecording(boolean enable);

    // set setWwiseListenerStatus
    public native void SetWwiseListenerStatus(boolean enable);

    // get audio config
    public native int[] GetAudioConfig();

    public native int GetAudioSamplesPerFrame();


    public native boolean SetCallback(Class extendsClass, RecordCallback callback);

    public native boolean ReleaseCallback();

    public native String NativeGetPackageName();

    /**
     * @param videoPath 视频路径
     * @param audioPath 音频路径
     * @param bitRate   转码的比特率，为0就是不转码，直接merge
     * @return 是否成功
     */
    public native boolean DecodeAudioToFile(String videoPath, String audioPath, int bitRate);

    public native boolean AudioDecode(AssetManager assMgr, String audioPath, int sampleRate);

    public native void StartRecord();

    public native void StopRecord();

    public native void SetLogLevel(int level);

    /**
     * 多媒体细剪合并
     */
    public native int VideoCutMerge(VideoCutAudioInfo[] videoCutMergeInfo);


    static {
        try {
            // When the music flag is set, a failure to load WGRecorder jumps straight to the
            // catch, so avbase and MMCodecSdk are not loaded and isLoadSuccess stays false.
            if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                //游戏音乐模块
                System.loadLibrary("WGRecorder");
            }
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            isLoadSuccess = true;
            LogUtil.i(TAG, "isloadSuccess true: ");
        } catch (UnsatisfiedLinkError e) {
            isLoadSuccess = false;
            LogUtil.e(TAG, e.getMessage(), e);
        }
        // Runs after the try/catch, so getInstance returns a non-null object even when loading
        // failed.
        sInstance = new MMCodecSdk();
    }
}
