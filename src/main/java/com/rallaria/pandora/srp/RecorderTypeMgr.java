package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * @Description: DefaultRecordType, default is TYPE_MOMENT
 *
 * TYPE_MOMENT means we will record the running sack, record background video and audio(if audio is open and user authorized), and enqueue the raw data
 * to RecordTask queue, when we stopRecord, merger the Info, and generate the video by cut the background sack.
 * TYPE_MANUAL means we will record whole session, and video will be saved directly when stop.
 */
public class RecorderTypeMgr {
    /** used for mContactResult when no recording before */
    public static final int NOT_RECORDER = -1;
    /** used for key_moment init, generate video by cut the background sack.And support timer draw */
    public static final int TYPE_MOMENT = 1;
    /** used for key_direct, video will be saved directly when stop. And support timer draw */
    public static final int TYPE_MANUAL = 2;
    /** used for debug, directly record image in  Time axis. And support timer draw */
    public static final int TYPE_JUDGEMENT = 3;
    /** used for capture AR image(data from SDK). And support timer draw */
    public static final int TYPE_AR = 4;
    /** used for generate moment video (data from other apps). NO timer draw */
    public static final int TYPE_CUT_MERGE = 5;
    /** for cut merge&ar merge; the video merge after timer draw element. Currently, just support cutVideo && IMG insert to video. */
    public static final int TYPE_OTHER = 6;
    /** insert IMG to video. And support timer draw */
    public static final int TYPE_IMG = 7;
    /**
     * Values 10 to 17 share this int space with the recording types but are separate enums: render
     * env, color space, stop reason and texture format.
     */
    public static final int ENV_OpenGL = 10;
    public static final int ENV_Vulkan = 11;
    public static final int ColorSpace_Gamma = 12;
    public static final int ColorSpace_Linear = 13;
    public static final int TYPE_STOP_REASON_DEFAULT = 14;
    public static final int TYPE_STOP_REASON_ACTIVITY_STOP = 15;
    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_RGBA = 16;
    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_BGRA = 17;

    public static final int TYPE_RECORD_IDLE = 100;
    public static final int TYPE_RECORD_START = 101;
    public static final int TYPE_RECORD_RUNNING = 102;
    public static final int TYPE_RECORD_END = 103;

    private static final String TAG = "PSR RecorderTypeMgr";
    /**
     * Global, unsynchronized state shared by all recorders. Concurrent toggles can race.
     */
    public static int mCurVideoStatus = TYPE_RECORD_IDLE;

    /**
     * Moves to START only from IDLE or END. Returns true only when this call made that move; START
     * or RUNNING return false.
     */
    public static boolean toggleVideoStart() {
        int ret = TYPE_RECORD_IDLE;
        LogUtil.i(TAG, "mCurVideoStatus " + mCurVideoStatus);
        if (mCurVideoStatus == TYPE_RECORD_IDLE || mCurVideoStatus == TYPE_RECORD_END) {
            mCurVideoStatus = TYPE_RECORD_START;
            ret = TYPE_RECORD_START;
        }
        if (mCurVideoStatus == ret) {
            return true;
        }
        return false;
    }

    /**
     * Always resets to IDLE and always returns true.
     */
    public static boolean toggleVideoEnd() {
        int ret = TYPE_RECORD_IDLE;
        mCurVideoStatus = TYPE_RECORD_IDLE;
        if (mCurVideoStatus == ret) {
            return true;
        }
        return false;
    }

    /**
     * START does not count; only a confirmed start (code 1002) sets RUNNING.
     */
    public static boolean isRecording() {
        return mCurVideoStatus == TYPE_RECORD_RUNNING;
    }

    /**
     * Any start result other than 1002 drops back to IDLE. Any end result, success or not, sets
     * END.
     */
    public static void updateRecordStatus(int eventType, int eventCode) {
        if (eventType == OnRecordListener.EVENT_ID_START_RECORD) {
            if (eventCode == 1002) {
                mCurVideoStatus = TYPE_RECORD_RUNNING;
            } else {
                mCurVideoStatus = TYPE_RECORD_IDLE;
            }
        } else if (eventType == OnRecordListener.EVENT_ID_END_RECORD) {
            mCurVideoStatus = TYPE_RECORD_END;
        }
    }

}
