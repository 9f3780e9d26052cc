/*
 * Shared string and integer constants: file and preference names, value-type flags, engine and
 * lifecycle codes, and fixed paths. They hold no logic. CC takes its cloud-control file names, the
 * APMCfg preference name and the qcc_gray key from here, and tags every parsed strategy value with
 * INT_TYPE.
 */
package com.tencent.hawk.bridge;

public class Constant {

    public static final String QUALITY_CONTROL_PREFIX = "QCC_";
    public static final int MAX_QUEUE_SZ = 64;
    public static final String CFG_NAME = "apm_cc";
    public static final String CFG_NAME_BAK = "apm_cc_bak";
    public static final String APM_QCC_FILENAME = "apm_qcc";
    public static final String APM_QCC_FILENAME_PREONCE = "apm_qcc_preonce";
    public static final String APM_QCC_FILENAME_PREONCE_CACHE = "apm_qcc_preonce_cache";
    public static final String CFG_SUFFIX = "_jsoncc";
    public static final int MAX_NESTED_TAG = 8;
    public static final int EXT_MSG_FENCE = 100;
    public static final int EXT_MSG_INDEX = 101;
    /**
     * The value-type flags are distinct powers of two from 1 to 128, so several can be combined in
     * one int with bitwise OR and tested with AND. For example, INT_TYPE | STR_TYPE is 3.
     */
    public static final int STR_TYPE = 2;
    public static final int INT_TYPE = 1;
    public static final int DOUBLE_TYPE = 4;
    public static final int DOUBLE_TYPE_HIGH = 8;
    public static final int DOUBLE_TYPE_LOW = 16;
    public static final int STR_ARY_TYPE = 64;
    public static final int INT_ARY_TYPE = 32;
    public static final int DOUBLE_ARY_TYPE = 128;
    /**
     * These keys reuse 32 and 64, the same numbers as INT_ARY_TYPE and STR_ARY_TYPE, so a key and
     * a type flag cannot be told apart by value alone.
     */
    public static final int KEY_EXT_NET_LAT = 32;
    public static final int KEY_EXT_MANUAL = 20000;
    public static final int KEY_EXT_FUNC_TM = 64;

    public static final int BATTREY_INFO_TYPE_NOTIFICATION = 1;
    public static final int BATTREY_INFO_TYPE_MANUAL = 2;

    public static final int ENGINE_TYPE_UNITY = 0;
    public static final int ENGINE_TYPE_COCOS = 2;
    public static final int ENGINE_TYPE_UE = 8;

    /**
     * Sentinels for an unavailable number or string. -1 and "N/A" must not be mistaken for real
     * readings.
     */
    public static final int intError = -1;
    public static final String strError = "N/A";
    public static final String APM_TGPA_XID = "TGPA_XID";

    public static final int STEPEVENT_PORT = 7890;

    public static final int HTTP_TIMEOUT = 10000; //10s

    /**
     * CC looks for this name under external storage as its second config source.
     */
    public static final String CC_STANDALONE_TEST_LOCAL = "__apm_cc";
    /**
     * The app-private file CC falls back to last. If it is absent, that is not an error.
     */
    public static final String APM_STANDALONE_CC_HTTP = "apm_standalone_cc_http";
    /**
     * CC deletes this private file every time it checks whether monitoring is enabled.
     */
    public static final String CFG_NAME_JSON = "apm_cc_json";
    public static final String APM_CFG_NAME = "APMCfg";

    public static final String APM_CFG_GPU_VENDOR = "gpuvendor";
    public static final String APM_CFG_GPU_RENDERER = "gpurender";
    public static final String APM_CFG_GPU_VERSION = "gpuversion";
    public static final String APM_CFG_GPU_NA = "NA";

    public static final String APM_CFG_VERSION_CODE = "versioncode";
    public static final String APM_CFG_VERSION_NAME = "versionname";

    public static final String PERFSIGHT_COMMIT_FILE = "perfsight_report";
    public static final String PERFSIGHT_REPORT_BIN_PATH = "/apmApi/android/perf";
    public static final String PERFSIGHT_REPORT_NET_PATH = "/apmApi/android/networking";

    public static final String PERFSIGHT_REPORT_URL_MANIFEST = "PERFSIGHT.REPORT_URL";

    public static final String APM_UNIQUE_SESSION = "apm_unique_session";
    public static final String APM_UUID_HIGH = "apm_uuid_high";
    public static final String APM_UUID_LOW = "apm_uuid_low";
    public static final String APM_UUID = "apm_uuid";
    public static final String APM_UUID_STR = "apm_uuid_str";

    public static final String APM_UUID_LINKED = "apm_linked_uuid";
    public static final String APM_XID_KEY = "apm_xid";
    public static final String APM_OAID_KEY = "apm_oaid";

    public static final String APM_USER_NAME_KEY = "apm_user_name";
    public static final String APM_USERNAME_DEFAULT_VALUE = "APM_HN";

    public static final String CDN_URL_DOM = "NA/";
    public static final String CDN_URL_NET = "NA/";
    public static final String STEPEVENT_DOMAIN = "NA";
    public static final String APM_T_MODE = "__apmtmode";
    /**
     * CC checks this absolute path first. If it exists and opens, it takes precedence over both
     * other config sources.
     */
    public static final String APM_AL_FILE = "/data/local/tmp/__apm_cc";
    public static final String APM_GPU_FILE = "/data/local/tmp/__apm_gpu";
    public static final String APM_INITIAL_LAUNCH = "apm_initial_launch";

    /**
     * These codes are plain labels: ACTIVITY_STOPPED is 6, after ACTIVITY_DESTROYED at 5, so their
     * order does not follow the lifecycle and they should not be compared by size.
     */
    public static final int ACTIVITY_CREATED = 1;
    public static final int ACTIVITY_START = 2;
    public static final int ACTIVITY_RESUMED = 3;
    public static final int ACTIVITY_PAUSED = 4;
    public static final int ACTIVITY_DESTROYED = 5;
    public static final int ACTIVITY_STOPPED = 6;

    /**
     * CC writes this key into the APM_CFG_NAME preferences, and only when APM_QCC is not 1.
     */
    public static final String APM_QCC_GRAY_KEY = "qcc_gray";
    public static final String APM_QCC_FINALLY = "apm_qcc_finally";

    public enum BatteryChargingType {
        Discharging,
        Plugged,
        Unknown,
    }

}
