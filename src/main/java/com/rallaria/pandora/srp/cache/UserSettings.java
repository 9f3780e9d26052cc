/*
 * Holds runtime settings in one static, process-wide SparseArray keyed by the int constants below,
 * without persistence. The typed put overloads box values on the way in. The typed getters return
 * a stored value only when its boxed class matches, and otherwise return the caller's default;
 * getString falls back to "" and getObject returns the raw entry.
 */
package com.rallaria.pandora.srp.cache;

import android.util.SparseArray;

public class UserSettings {
    /**
     * These constants only name slots: nothing ties a key to a type, so the reader must use the
     * type that the writer put.
     */
    public static final int KEY_QUALITY_FLAG            =   100001; //画质标志位 0: 高帧率，1: 高画质
    public static final int KEY_VIDEO_PATH              =   100002;
    public static final int KEY_AUDIO_SOURCE_TYPE       =   100003; //0: 混音, 1: 游戏内音乐, 2: 业务方提供音频流
    public static final int KEY_BGM_MIX_ENABLE          =   100004;
    public static final int KEY_LOCK_POSITION           =   100005;
    public static final int KEY_POSITION_X              =   100006;
    public static final int KEY_POSITION_Y              =   100007;
    public static final int KEY_OPEN_AUDIO              =   100008; //是否开启麦克风录制
    public static final int KEY_OPEN_VIDEO_DELETE       =   100009; //镜像列表小视频预上传开关
    public static final int KEY_OPEN_RED_DOT            =   100010; //动态开关红点
    public static final int KEY_NEW_UPLOAD_VIDEO_ID     =   100011; //记录最新成功上传的服务器视频id
    public static final int KEY_OPEN_MOMENT_NEW_LABEL   =   100012; //控制新版镜像icon文字：true新，false回忆
    public static final int KEY_OPEN_MANUAL_NEW_LABEL   =   100013; //控制录制弹窗手动录制按钮文字：true新，false录制
    public static final int KEY_OPEN_UPLOAD_DONE_LABEL  =   100014; //控制预上传结果提示优化实验开关
    public static final int KEY_COMMON_CONFIG_INFO      =   100015;

    public static final int KEY_COVER_WIDTH             =   100016; //压缩封面宽度
    public static final int KEY_COVER_HEIGHT            =   100017; //压缩封面高度

    public static final int KEY_WATER_MARK_SRC          =   100018;
    public static final int KEY_WATER_MARK_X            =   100019;
    public static final int KEY_WATER_MARK_Y            =   100020;

    public static final int KEY_HIGH_PERFORMANCE        =   100021; //1硬编 2软编 3上下行
    public static final int KEY_ORIENTATION_SUPPORT     =   100022; //横竖屏
    public static final int KEY_ACTIVITY_LAYER_SUPPORT  =   100023; //多activity录制
    public static final int KEY_CODEC_PROFILE_HIGH_SUPPORT  =   100024; //是否支持解码Profile_High
    public static final int KEY_CODEC_FRAME_RATE             =   100025; //码率模式
    public static final int KEY_REUSE_PROJECTION_PERM        =   100026; //复用录屏授权
    public static final int KEY_SYSTEM_AUDIO                 =   100027; //启用系统声音
    public static final int KEY_AUTO_PROFILE_LEVEL           =   100028; //自适应编码规格
    public static final int KEY_USE_SCREEN_MAX_SIZE          =   100029; //使用屏幕极限尺寸


    /**
     * These groups share one cache with the 100xxx keys, so all the constants must stay distinct
     * or their values overwrite each other.
     */
    public static final int KEY_CST_QUALITY        =        101100; //云端码率
    public static final int KEY_CST_BITRATE        =        101200;//码率控制参数单位K 

    public static final int KEY_RESET_SCREEN_WIDTH        =  101204;//重置录制窗口宽度 
    public static final int KEY_RESET_SCREEN_HEIGHT       =  101205;//重置录制窗口高度 

    public static final int KEY_SET_KEYPROFILE       =   101300;  //SetConfig(int32, int32)



    public static final int KEY_SHARE_RENDER_CONTEXT =   102201; //是否共享GL上下文
    public static final int KEY_CAPTURE_TEXTURE_ID  =   102202; //业务纹理id

    public static final int KEY_GAME_RENDER_API     =   103202;
    public static final int KEY_CAPTURE_TEXTURE_WIDTH   =   103204;
    public static final int KEY_CAPTURE_TEXTURE_HEIGHT  =   103205;
    public static final int KEY_GAME_COLOR_SPACE    =   103206;
    public static final int KEY_CAPTURE_TEXTURE_FLIP_Y  =   103207;
    public static final int KEY_CAPTURE_TEXTURE_FORMAT  =   103208;
    public static final int KEY_COVER_COMPRESSION = 103209;
    public static final int KEY_CHECK_SCREEN_SIZE = 103210;
    public static final int KEY_SCALE_RECORD_DIALOG_X = 103211;
    public static final int KEY_SCALE_RECORD_DIALOG_Y = 103212;

    /**
     * A String, so it cannot be used with this class's int-keyed get and put methods.
     */
    public static final String MOMENT_VIDEO_SHARE_CLOSE_KEY  =   "moment_video_share_close_key"; //动态分享关闭标志位
    /**
     * Static and never cleared here, so entries last as long as the class is loaded.
     */
    private static SparseArray<Object> mUserSettingCache = new SparseArray<>();

    /**
     * A value stored under another type counts as missing: after put(key, 1), getBoolean(key,
     * true) returns true.
     */
    public static boolean getBoolean(int key, boolean def) {
        if (mUserSettingCache.get(key) != null && mUserSettingCache.get(key) instanceof Boolean) {
            return (Boolean) mUserSettingCache.get(key);
        }
        return def;
    }

    public static float getFloat(int key, float def) {
        if (mUserSettingCache.get(key) != null && mUserSettingCache.get(key) instanceof Float) {
            return (Float) mUserSettingCache.get(key);
        }
        return def;
    }

    /**
     * Only an Integer matches: after put(key, 720L) the entry is a Long, so getInt(key, 0) returns
     * 0.
     */
    public static int getInt(int key, int def) {
        if (mUserSettingCache.get(key) != null && mUserSettingCache.get(key) instanceof Integer) {
            return (Integer) mUserSettingCache.get(key);
        }
        return def;
    }

    /**
     * Only a Long matches, so after put(key, 5) a call to getLong(key, -1L) returns -1.
     */
    public static long getLong(int key, long def) {
        if (mUserSettingCache.get(key) != null && mUserSettingCache.get(key) instanceof Long) {
            return (Long) mUserSettingCache.get(key);
        }
        return def;
    }

    /**
     * Returns null both for a key never put and for a key put with null.
     */
    public static Object getObject(int key) {
        return mUserSettingCache.get(key);
    }

    /**
     * A null or non-String entry yields "", so an empty value cannot be told apart from an absent
     * one.
     */
    public static String getString(int key) {
        if (mUserSettingCache.get(key) != null && mUserSettingCache.get(key) instanceof String) {
            return (String) mUserSettingCache.get(key);
        }
        return "";
    }

    /**
     * Each put replaces any earlier value under the key, whatever its type.
     */
    public static void put(int key, int value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, long value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, boolean value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, float value) {
        mUserSettingCache.put(key, value);
    }

    /**
     * A null string is stored as a null entry, which getString reports as "".
     */
    public static void put(int key, String value) {
        mUserSettingCache.put(key, value);
    }

    /**
     * Stores the object as it is, so a boxed Integer passed here can still be read through getInt.
     */
    public static void put(int key, Object value) {
        mUserSettingCache.put(key, value);
    }
}
