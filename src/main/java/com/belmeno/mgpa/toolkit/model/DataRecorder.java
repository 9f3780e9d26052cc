/*
 * Keeps process-wide static state for reporting: a concurrent key-to-string map of recorded
 * values, the current game settings, match and scene tracking, vendor strategy results and feature
 * switches. Callers feed values through saveDataInMap(int, String), which routes known keys to
 * dedicated setters. Some of those setters build an underscore-joined history in mRecordDataMap,
 * and resetDataInMap reseeds or clears an entry so a new round of recording can start.
 * FeatureStatus holds public boolean switches that the is...Open methods read at call time. A few
 * setters also persist values with SharedPrefUtil or copy them into AppDataUtil.
 */
package com.belmeno.mgpa.toolkit.model;

import android.text.TextUtils;

import com.belmeno.mgpa.gradish.CloudConfigDownloader;
import com.belmeno.mgpa.gradish.ServerEnv;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.ReportKey;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.ArrayUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DataRecorder {
    // keys
    private static final String RECORDING_STR = "13";
    /**
     * These string keys are matched only by resetDataInMap; the setters that build history address
     * mRecordDataMap through KogKey.getKeyStr() instead.
     */
    private static final String FRAME_MISS_STR = "6";
    private static final String FRAME_MISS_AVG_STR = "avg_frame_miss";
    private static final String NET_LATENCY_STR = "12";
    private static final String NET_LATENCY_AVG_STR = "avg_net_latency";
    private static final String USERS_COUNT_STR = "11";
    private static final String ROLE_STATUS_STR = "16";
    /**
     * Recorded values keyed by string. ConcurrentHashMap rejects null keys and values, so any put
     * of null data here throws NullPointerException.
     */
    public static ConcurrentHashMap<String, String> mRecordDataMap = new ConcurrentHashMap();
    /**
     * Stays null until the first saveGameDataInCacheMap call creates it, so readers must expect
     * null before then.
     */
    public static ConcurrentHashMap<Object, String> mGameDataCacheMap;
    /**
     * Last user count passed to setUsersCount; resetDataInMap uses it to seed the next history.
     */
    public static String currentUserCount = "1";
    /**
     * Last role status passed to setRoleStatus; resetDataInMap uses it to seed the next history.
     */
    private static String currentRoleStaus = "1";
    /**
     * Last recording value passed to setRecording; resetDataInMap uses it to seed the next
     * history.
     */
    private static String currentRecording = "0";
    public static String currentTargetFPS = "";
    public static String currentRoleOutline = "";
    public static String currentModelLevel = "";
    public static String currentEffectLevel = "";
    // vendor strategy info
    private static final String VENDOR_TEMP_LEVEL = "temp_level";
    private static final String FPS_LEVEL = "fps_level";
    private static final String DYNAMIC_SETTING = "dynamic_setting";
    /**
     * Zero until setMatchStartTime stores the wall-clock time in milliseconds.
     */
    private static long matchStartTime;
    private static long sceneStartTime = 0;
    /**
     * "-1" also serves as the sentinel that getCurrentTransformSceneID checks before falling back
     * to currentSceneId.
     */
    public static String currentSceneId = "-1";
    public static String currentTransformSceneID = "-1";
    private static String app_id = "";
    private static String open_id = "";
    private static String sub_version_code = "";
    private static String main_version_code = "";
    private static ArrayList<Integer> cloudFuncOpenList;
    /**
     * Only report data: 对局状态
     */
    private static String matchState = null;
    /**
     * Only report data: 对局标记
     */
    private static int matchMark = 0;

    /**
     * Only report data: 最新的地图id
     */
    public static String currentMapID = "0";
    /**
     * Updated by setMapID to the previous map ID only when the map actually changes.
     */
    private static String lastMapID = "0";


    /**
     * Only report data: vendor server
     */
    private static String vendorTempLevel = null;
    private static String fpsLevel = null;
    private static String dynamicSetting = null;

    /**
     * Only report data: Apm Key
     */
    private static String apmKey = null;

    /**
     * Only report data: Channel Id
     */
    private static String channelID = "";

    /**
     * Only report data: is Simulator or not
     */
    public static boolean isSimulator = false;

    /**
     * Only report data: vender server connection is ok or not
     */
    public static boolean vendorServerIsOk = false;

    /**
     * Only report data: 厂商服务器策略命中情况 格式：s1|s2|s3|s4|s5|s6|s7|s8
     */
    private static String vendorStrategySupportStr = "0|0|0|0|0|0|0|0";
    /**
     * Each per-strategy value is folded into vendorStrategySupportStr only when
     * setVendorStrategySupportStr runs; the individual setters do not refresh that string.
     */
    private static int vendorStrategySupport1 = 0;
    private static int vendorStrategySupport2 = 0;
    private static int vendorStrategySupport3 = 0;
    private static int vendorStrategySupport4 = 0;
    private static int vendorStrategySupport5 = 0;
    private static int vendorStrategySupport6 = 0;
    private static int vendorStrategySupport7 = 0;
    private static int vendorStrategySupport8 = 0;

    /**
     * A plain list that keeps duplicates, so saving the same scene twice stores it twice, while
     * checkSceneSupport still answers 1.
     */
    private static ArrayList<String> supportSceneArr = new ArrayList<String>();

    public static boolean dirtyFpsStatus = false;

    /**
     *  Only report data: 手机游戏GPU类型
     */
    public static String mobileGPUType = null;

    /**
     * Holds "-1" until setOptimizeConfig is called.
     */
    public static String optimizeConfig = "-1";

    /**
     * Starts as true, so isReportThreadSuppend returns true until setReportThreadSuppend changes
     * it.
     */
    private static boolean isReportThreadSuppend = true;
    private static String mRomVersion = null;
    private static String mSwVersion = null;
    /**
     * A local flag only; isDebugMode() also reports true when AppDataUtil says debug mode is on.
     */
    private static boolean isDebugMode = false;
    public static String vendorServerVersion = null;

    public static boolean samsungSceneSdkOpen = false;
    public static boolean samsungSharedMemoryOpen = false;

    /**
     * Null until setThreadMatchRules stores a value; the getter passes it through unchanged.
     */
    private static String threadMatchRules = null;

    /**
     * Prepares one entry for a new recording round. The user-count, role-status and recording keys
     * are reseeded with the latest value, so their next history starts from the current state. The
     * frame-miss and latency keys and their averages are cleared to "". The three vendor keys
     * clear the matching field instead of the map. Any other key is ignored.
     */
    public static void resetDataInMap(String key) {
        switch (key) {
            case USERS_COUNT_STR:
                mRecordDataMap.put(key, currentUserCount);
                return;
            case ROLE_STATUS_STR:
                mRecordDataMap.put(key, currentRoleStaus);
                return;
            case FRAME_MISS_AVG_STR:
            case NET_LATENCY_AVG_STR:
            case NET_LATENCY_STR:
            case FRAME_MISS_STR:
                mRecordDataMap.put(key, "");
                return;
            case RECORDING_STR:
                mRecordDataMap.put(key, currentRecording);
                return;
            case VENDOR_TEMP_LEVEL:
                setVendorTempLevel("");
                return;
            case FPS_LEVEL:
                setFpsLevel("");
                return;
            case DYNAMIC_SETTING:
                setDynamicSetting("");
                return;
            default:
                return;
        }
    }

    /**
     * Creates the cache map on first use. After that every call overwrites the value stored under
     * the same key.
     */
    public static void saveGameDataInCacheMap(Object key, String value) {
        if (mGameDataCacheMap == null) {
            mGameDataCacheMap = new ConcurrentHashMap<>();
        }
        mGameDataCacheMap.put(key, value);
    }

    /**
     * Appends without a duplicate check. For example, saving "7" twice leaves two entries.
     */
    public static void saveSupportSceneArr(String scene_id) {
        supportSceneArr.add(scene_id);
    }

    /**
     * Returns 1 when the scene ID was saved earlier and 0 otherwise. A numeric flag is returned
     * instead of a boolean.
     */
    public static int checkSceneSupport(String scene_id) {
        return supportSceneArr.contains(scene_id) ? 1 : 0;
    }

    /**
     * Adds to the frame-miss history with "_" as separator. With "3" stored and data "5" the entry
     * becomes "3_5". When the stored value is empty by StringUtil.isEmptyChar, such as after
     * resetDataInMap, the data replaces it.
     */
    private static void setFrameMiss(String data) {
        String frameString = mRecordDataMap.get(KogKey.FRAME_MISS.getKeyStr());
        if (!StringUtil.isEmptyChar(frameString)) {
            data = frameString + "_" + data;
        }
        mRecordDataMap.put(KogKey.FRAME_MISS.getKeyStr(), data);
    }

    /**
     * Builds the latency history the same way as setFrameMiss. For example, "40" then "55" gives
     * "40_55", and an empty stored value is replaced rather than joined.
     */
    private static void setNetLatency(String data) {
        String netLatency = mRecordDataMap.get(KogKey.NET_LATENCY.getKeyStr());
        if (!StringUtil.isEmptyChar(netLatency)) {
            data = netLatency + "_" + data;
        }
        mRecordDataMap.put(KogKey.NET_LATENCY.getKeyStr(), data);
    }

    /**
     * Stores the value as currentRecording, then appends it to the history. Only a null check
     * applies here, so a stored "" becomes "_" followed by the data. With "0" stored and data "1"
     * the result is "0_1".
     */
    private static void setRecording(String data) {
        currentRecording = data;
        String recordingString = mRecordDataMap.get(KogKey.RECORDING.getKeyStr());
        if (recordingString != null) {
            data = recordingString + "_" + data;
        }
        mRecordDataMap.put(KogKey.RECORDING.getKeyStr(), data);
    }

    /**
     * Same pattern as setRecording. currentRoleStaus is updated first, and any non-null stored
     * value gets "_" plus the new status.
     */
    private static void setRoleStatus(String data) {
        currentRoleStaus = data;
        String roleString = mRecordDataMap.get(KogKey.ROLE_STATUS.getKeyStr());
        if (roleString != null) {
            data = roleString + "_" + data;
        }
        mRecordDataMap.put(KogKey.ROLE_STATUS.getKeyStr(), data);
    }

    /**
     * Unlike the other history setters, the new value goes in front. With "1" stored and data "3"
     * the entry becomes "3_1", so the newest count is always first.
     */
    private static void setUsersCount(String data) {
        currentUserCount = data;
        String userCountString = mRecordDataMap.get(KogKey.USERS_COUNT.getKeyStr());
        if (userCountString != null) {
            data = data + "_" + userCountString;
        }
        mRecordDataMap.put(KogKey.USERS_COUNT.getKeyStr(), data);
    }

    /**
     * Each feature accessor below reads its FeatureStatus flag when called. A flag changed at
     * runtime takes effect on the next call, and nothing is cached here.
     */
    public static boolean isUserCountFuncOpen() {
        return FeatureStatus.screenUser;
    }

    public static boolean isCallbackFucOpen() {
        return FeatureStatus.registerCallback;
    }

    public static boolean isBgPreDownloadFuncOpen() {
        return FeatureStatus.bgPreDownload;
    }

    public static boolean isBgPreDownloadHotfixFuncOpen() {
        return FeatureStatus.bgPreDownloadHotfix;
    }

    public static boolean isPreDownloadFuncOpen() {
        return FeatureStatus.preDownload;
    }

    public static boolean isPredownloadFileCheckOpen() {
        return FeatureStatus.predownFileCheck;
    }

    public static boolean isSceneFuncOpen() {
        return FeatureStatus.sceneToVendor;
    }

    public static boolean isSceneTypeControlOpen() {
        return FeatureStatus.sceneType;
    }

    public static boolean isThreadFuncOpen() {
        return FeatureStatus.heavyThreadBind;
    }

    public static boolean isLightThreadFuncOpen() {
        return FeatureStatus.lightThreadBind;
    }

    public static boolean isFpsStrategyFuncOpen() {
        return FeatureStatus.fpsStrategy;
    }

    public static boolean isOptPerfFuncOpen() {
        return FeatureStatus.optCfg;
    }

    public static boolean isSdkFuncOpen() {
        return FeatureStatus.globalSwitch;
    }

    public static boolean isSSPFuncOpen() {
        return FeatureStatus.spa;
    }

    public static boolean isSSPReportOpen() {
        return FeatureStatus.spaReport;
    }

    public static boolean isCommonHapticFuncOpen() {
        return FeatureStatus.commonHaptic;
    }

    public static boolean isAndroidHapticOpen() {
        return FeatureStatus.useNoneRichTap;
    }

    public static boolean isRichTapFuncOpen() {
        return FeatureStatus.richTap;
    }

    public static boolean isDeviceCheckFuncOpen() {
        return FeatureStatus.deviceCheck;
    }

    public static boolean isCpuApplyFuncOpen() {
        return FeatureStatus.cpuApply;
    }

    public static boolean isGpuApplyFuncOpen() {
        return FeatureStatus.gpuApply;
    }

    public static boolean isTuringShieldFuncOpen() {
        return FeatureStatus.turingShield;
    }

    public static boolean isReportFuncOpen() {
        return FeatureStatus.reportAll;
    }
    
    public static boolean isVersionReportSupport() {
        return FeatureStatus.romVersionReport;
    }

    public static boolean isDebugIdReportOpen() {
        return FeatureStatus.debugIdReport;
    }

    public static boolean isLiveIdReportOpen() {
        return FeatureStatus.liveIdReport;
    }

    public static boolean isUniqueIdReportOpen() {
        return FeatureStatus.uniqueIdReport;
    }

    public static boolean isSafeUniqueIdReportOpen() {
        return FeatureStatus.safeUniqueIdReport;
    }

    public static boolean isVendorOAIDReportOpen() {
        return FeatureStatus.vendorOAIDReport;
    }

    public static boolean isSceneTransformOpen() {
        return FeatureStatus.sceneTransform;
    }
    public static boolean isNetLatencyFuncOpen() {
        return FeatureStatus.netLatency;
    }
    
    /**
     * True when either the local flag set through setDebugMode or AppDataUtil reports debug mode.
     */
    public static boolean isDebugMode() {
        return isDebugMode || AppDataUtil.isDebugMode();
    }

    public static boolean isTransceiverOpen() {
        return FeatureStatus.transceiver;
    }
    public static boolean isTransceiverCallbackOpen() {
        return FeatureStatus.transceiverSignalpipe;
    }

    public static boolean isNotchProbeSupport() {
        return FeatureStatus.notchProbe;
    }

    public static boolean isThreadAffinityOpen() {
        return FeatureStatus.threadAffinitySet;
    }

    /**
     * Routes a numeric key through KogKey.getByKey. Keys with a setter get their side effects,
     * such as history, current values or persistence. STRATEGY_CHECK, LIGHT_THREAD_TID,
     * THREAD_TID, SERVER_IP, ServerPort and SocketType are accepted and dropped without storing
     * anything. Every other key is stored under its decimal string, so key 42 with data "x"
     * becomes the entry "42" mapped to "x".
     */
    public static void saveDataInMap(int key, String data) {
        switch (KogKey.getByKey(key)) {
            case MAIN_VERCODE:
                setMainVersionCode(data);
                return;
            case SUB_VERCODE:
                setSubVersionCode(data);
                return;
            case FRAME_MISS:
                setFrameMiss(data);
                return;
            case FPS_TARGET:
                setTargetFPS(data);
                return;
            case MODEL_LEVEL:
                setModelLevel(data);
                return;
            case EFFECT_LEVEL:
                setEffectLevel(data);
                return;
            case ROLE_OUTLINE:
                setRoleOutline(data);
                return;
            case NET_LATENCY:
                setNetLatency(data);
                return;
            case USERS_COUNT:
                setUsersCount(data);
                return;
            case ROLE_STATUS:
                setRoleStatus(data);
                return;
            case RECORDING:
                setRecording(data);
                return;
            case OPEN_ID:
                setOpenId(data);
                return;
            // The six cases from here to SocketType return at once, so their data is discarded on
            // purpose rather than falling through to default.
            case STRATEGY_CHECK:

                return;
            case LIGHT_THREAD_TID:

                return;
            case THREAD_TID:

                return;
            case SERVER_IP:

                return;
            case ServerPort:

                return;
            case SocketType:

                return;
            default:
                // A null data value throws here because ConcurrentHashMap rejects null values.
                mRecordDataMap.put(String.valueOf(key), data);
                return;
        }
    }

    public static String getCurrentSceneId() {
        return currentSceneId;
    }

    public static String getAppId() {
        return app_id;
    }

    /**
     * Loads the ID from SharedPrefUtil.getUserId when the cached value is null or "" and keeps the
     * result for later calls.
     */
    public static String getOpenId() {
        if (TextUtils.isEmpty(open_id)) {
            open_id = SharedPrefUtil.getUserId();
        }
        return open_id;
    }

    public static void setVendorServerIsOk(boolean ok) {
        vendorServerIsOk = ok;
    }
    
    public static boolean isVendorServerOk() {
        return vendorServerIsOk;
    }

    public static void setVendorStrategySupport1(int support) {
        vendorStrategySupport1 = support;
    }

    public static void setVendorStrategySupport2(int support) {
        vendorStrategySupport2 = support;
    }

    public static void setVendorStrategySupport3(int support) {
        vendorStrategySupport3 = support;
    }

    public static void setVendorStrategySupport4(int support) {
        vendorStrategySupport4 = support;
    }

    public static int getVendorStrategySupport1() {
        return vendorStrategySupport1;
    }

    public static int getVendorStrategySupport2() {
        return vendorStrategySupport2;
    }

    public static int getVendorStrategySupport3() {
        return vendorStrategySupport3;
    }

    public static int getVendorStrategySupport4() {
        return vendorStrategySupport4;
    }

    public static String getVendorStrategySupportStr() {
        return vendorStrategySupportStr;
    }

    /**
     * Must be called after the eight support setters to publish their values. For example,
     * supports 1,0,1,0,0,0,0,2 give "1|0|1|0|0|0|0|2". Until it is first called, the string keeps
     * its all-zero default.
     */
    public static void setVendorStrategySupportStr() {
        vendorStrategySupportStr = getVendorStrategySupport1() + "|" + getVendorStrategySupport2() + "|" + getVendorStrategySupport3() + "|" + getVendorStrategySupport4() + "|" + getVendorStrategySupport5() + "|" + getVendorStrategySupport6() + "|" + getVendorStrategySupport7() + "|" + getVendorStrategySupport8();
    }

    public static boolean getDirtyFpsStatus() {
        return dirtyFpsStatus;
    }

    /**
     * True only when status equals "1"; any other string gives false. A null status throws
     * NullPointerException from compareTo.
     */
    public static void setDirtyFpsStatus(String status) {
        dirtyFpsStatus = status.compareTo("1") == 0;
    }

    public static void setVendorStrategySupport5(int support) {
        vendorStrategySupport5 = support;
    }

    public static int getVendorStrategySupport5() {
        return vendorStrategySupport5;
    }

    public static void setVendorStrategySupport6(int support) {
        vendorStrategySupport6 = support;
    }

    public static int getVendorStrategySupport6() {
        return vendorStrategySupport6;
    }

    public static void setVendorStrategySupport7(int support) {
        vendorStrategySupport7 = support;
    }

    public static int getVendorStrategySupport7() {
        return vendorStrategySupport7;
    }

    public static void setVendorStrategySupport8(int support) {
        vendorStrategySupport8 = support;
    }

    public static int getVendorStrategySupport8() {
        return vendorStrategySupport8;
    }

    public static String getMobileGPUType() {
        return mobileGPUType;
    }

    public static void setMobileGPUType(String gpuType) {
        mobileGPUType = gpuType;
    }

    public static String getOptimizeConfig() {
        return optimizeConfig;
    }

    public static void setOptimizeConfig(String config) {
        optimizeConfig = config;
    }

    public static boolean isReportThreadSuppend() {
        return isReportThreadSuppend;
    }

    public static void setReportThreadSuppend(boolean threadSupend) {
        isReportThreadSuppend = threadSupend;
    }

    public static String getRomVersion() {
        return mRomVersion;
    }

    public static void setRomVersion(String romVersion) {
        mRomVersion = romVersion;
    }

    public static String getSwVersion() {
        return mSwVersion;
    }

    public static void setSwVersion(String version) {
        mSwVersion = version;
    }

    /**
     * Rebuilds a snapshot of 14 switches in a fixed order, each stored as 1 or 0. The list is null
     * until this first runs, and later flag changes appear only after it is called again.
     */
    public static void setcloudFuncOpenList() {
        cloudFuncOpenList = new ArrayList();
        cloudFuncOpenList.add(Integer.valueOf(isSdkFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isReportFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isCallbackFucOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isSceneFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isThreadFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isLightThreadFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isUserCountFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isFpsStrategyFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isOptPerfFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isCpuApplyFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isGpuApplyFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isSSPFuncOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isSceneTransformOpen() ? 1 : 0));
        cloudFuncOpenList.add(Integer.valueOf(isSceneTypeControlOpen() ? 1 : 0));
    }

    /**
     * Joins the snapshot with "|". For example, with only the first two switches on the result is
     * "1|1|0|0|0|0|0|0|0|0|0|0|0|0".
     */
    public static String getCloudFuncOpenListStr() {
        return ArrayUtil.ItegerArrayToString(cloudFuncOpenList, "|");
    }

    public static void saveDataInMap(String key, String data) {
        mRecordDataMap.put(key, data);
    }

    public static String getFpsLevel() {
        return fpsLevel;
    }

    public static void setFpsLevel(String fpsLevel) {
        DataRecorder.fpsLevel = fpsLevel;
    }

    public static String getDynamicSetting() {
        return dynamicSetting;
    }

    public static void setDynamicSetting(String dynamicSetting) {
        DataRecorder.dynamicSetting = dynamicSetting;
    }

    public static String getVendorTempLevel() {
        return vendorTempLevel;
    }

    public static void setVendorTempLevel(String vendorTempLevel) {
        DataRecorder.vendorTempLevel = vendorTempLevel;
    }

    /**
     * Counts map changes. Each time the ID differs from the current one, matchMark goes up and the
     * old ID moves to lastMapID. Starting from "0", calling setMapID("5") twice raises matchMark
     * only once, to 1. A null mapID throws NullPointerException from compareTo.
     */
    public static void setMapID(String mapID) {
        if (currentMapID.compareTo(mapID) != 0) {
            matchMark++;
            lastMapID = currentMapID;
        }
        currentMapID = mapID;
        saveDataInMap(ReportKey.MAP_ID.getKey(), mapID);
    }

    public static String getMapID() {
        return currentMapID;
    }

    public static String getApmKey() {
        return apmKey;
    }

    public static void setAppId(String appId) {
        app_id = appId;
    }

    public static void setApmKey(String apmKey) {
        DataRecorder.apmKey = apmKey;
    }

    public static String getGameChannelID() {
        return channelID;
    }

    public static void setGameChannelID(String gameChannelID) {
        channelID = gameChannelID;
    }

    public static String getMainVersionCode() {
        return main_version_code;
    }

    /**
     * Besides the field, the value is persisted under "main_version_code" so it can be read back
     * from SharedPrefUtil.
     */
    public static void setMainVersionCode(String version) {
        main_version_code = version;
        SharedPrefUtil.put("main_version_code", version);
    }

    public static String getSubVersionCode() {
        return sub_version_code;
    }

    /**
     * Besides the field, the value is persisted under "sub_version_code".
     */
    public static void setSubVersionCode(String version) {
        sub_version_code = version;
        SharedPrefUtil.put("sub_version_code", version);
    }

    public static boolean isSimulator() {
        return isSimulator;
    }

    /**
     * Mirrors the flag into AppDataUtil so both places agree.
     */
    public static void setIsSimulator(boolean simulator) {
        isSimulator = simulator;
        AppDataUtil.setIsSimulator(simulator);
    }

    public static long getMatchStartTime() {
        return matchStartTime;
    }

    public static long getSceneStartTime() {
        return sceneStartTime;
    }

    /**
     * Takes the wall-clock time at the moment of the call, while setSceneStartTime stores whatever
     * time the caller passes.
     */
    public static void setMatchStartTime() {
        matchStartTime = System.currentTimeMillis();
    }

    public static void setSceneStartTime(long sceneTime) {
        sceneStartTime = sceneTime;
    }

    public static void setMatchState(String state) {
        matchState = state;
    }

    /**
     * Only setMapID changes this counter, and no method in this class resets it.
     */
    public static int getMatchMark() {
        return matchMark;
    }

    public static String getMatchState() {
        return matchState;
    }

    public static void setCurrentSceneId(String curID) {
        currentSceneId = curID;
    }

    /**
     * Returns the transform scene ID once it is set to something other than "-1", and otherwise
     * the plain scene ID.
     */
    public static String getCurrentTransformSceneID() {
        return currentTransformSceneID.equals("-1") ? currentSceneId : currentTransformSceneID;
    }

    /**
     * Also records the ID under "trans_id". A null ID is stored in the field, then the map put
     * throws NullPointerException.
     */
    public static void setCurrentTransformSceneID(String curTransformSceneID) {
        currentTransformSceneID = curTransformSceneID;
        mRecordDataMap.put("trans_id", curTransformSceneID);
    }

    /**
     * The setters from here to setTargetFPS overwrite the map entry rather than building a
     * history, and keep the matching current... field in step.
     */
    public static void setModelLevel(String level) {
        mRecordDataMap.put(KogKey.MODEL_LEVEL.getKeyStr(), level);
        currentModelLevel = level;
    }

    public static void setRoleOutline(String level) {
        mRecordDataMap.put(KogKey.ROLE_OUTLINE.getKeyStr(), level);
        currentRoleOutline = level;
    }

    public static void setEffectLevel(String level) {
        mRecordDataMap.put(KogKey.EFFECT_LEVEL.getKeyStr(), level);
        currentEffectLevel = level;
    }

    public static void setTargetFPS(String level) {
        currentTargetFPS = level;
        mRecordDataMap.put(KogKey.FPS_TARGET.getKeyStr(), level);
    }

    /**
     * Mirrors the ID into AppDataUtil. Because getOpenId reloads only on empty, setting "" makes
     * the next getOpenId fall back to SharedPrefUtil.getUserId.
     */
    public static void setOpenId(String id) {
        open_id = id;
        AppDataUtil.setOpenId(id);
    }

    /**
     * Creates the install sign once and then reuses it. If nothing or "" is stored, a new value
     * from AESUtil.getRandom(32) is generated and persisted, and later calls return that stored
     * value.
     */
    public static String getInstallSign() {
        String sign = SharedPrefUtil.get(KEY_INSTALL_SIGN, "");
        if (StringUtil.isEmpty(sign)) {
            sign = AESUtil.getRandom(32);
            SharedPrefUtil.put(KEY_INSTALL_SIGN, sign);
        }
        return sign;
    }

    /**
     * Stores "" instead of deleting the key, which makes the next getInstallSign generate and save
     * a new sign.
     */
    public static void resetInstallSign() {
        SharedPrefUtil.put(KEY_INSTALL_SIGN, "");
    }

    /**
     * Turning debug on also points CloudConfigDownloader at the ServerEnv.Staging URL. Turning it
     * off only clears the flags and leaves the server URL as it was.
     */
    public static void setDebugMode(boolean isDebug) {
        isDebugMode = isDebug;
        AppDataUtil.setDebugMode(isDebugMode);
        if (isDebug) {
            CloudConfigDownloader.setServerUrl(ServerEnv.Staging.getUrl());
        }
    }

    public static String getThreadMatchRules() {
        return threadMatchRules;
    }

    public static void setThreadMatchRules(String matchRules) {
        threadMatchRules = matchRules;
    }

    /**
     * Declared after its first use. This is legal because it is a static final constant read
     * inside methods.
     */
    private static final String KEY_INSTALL_SIGN = "install_sign";

    /**
     * Public mutable switches with defaults: most start false, and vendorOAIDReport, commonHaptic,
     * richTap, bilink, foldScreen, superResolution and frameInterpolation start true. Values
     * assigned at runtime are seen by the outer accessors on their next call.
     */
    public static class FeatureStatus {
        public static boolean backgroundDownload = false;
        public static boolean bgCloseNotifyInFore = false;
        public static boolean keepAlive = false;
        public static boolean deviceInfoReport = false;
        public static boolean checkCpuCoreLock = false;
        public static boolean transceiverSignalpipe = false;

        public static boolean netLatency = false;
        public static boolean transceiver = false;
        public static boolean preTransceiver = false;

        public static boolean recordScreen = false;
        public static boolean startRouter = false;
        public static boolean startRouterReport = false;

        public static boolean screenUser = false;
        public static boolean registerCallback = false;

        public static boolean gpuApply = false;
        public static boolean sceneToVendor = false;
        public static boolean sceneType = false;

        public static boolean preDownload = false;
        public static boolean predownFileCheck = false;
        public static boolean l1IdReport = false;
        public static boolean l2IdReport = false;

        public static boolean debugMode = false;
        public static boolean notchProbe = false;
        public static boolean xidUpdate = false;

        public static boolean isCopyPreFile = false;
        public static boolean threadAffinitySet = false;

        public static boolean uniqueIdReport = false;
        public static boolean safeUniqueIdReport = false;
        public static boolean debugIdReport = false;
        public static boolean liveIdReport = false;
        public static boolean vendorOAIDReport = true;
        public static boolean vendorUniqueIdReport = false;
        public static boolean sceneTransform = false;

        public static boolean bgPreDownload = false;
        public static boolean bgPreDownloadHotfix = false;

        public static boolean bgServicePreDownload = false;
        public static boolean logUpload = false;
        public static boolean romVersionReport = false;
        public static boolean globalSwitch = false;
        public static boolean dataForward = false;
        public static boolean reportAll = false;
        public static boolean heavyThreadBind = false;
        public static boolean deviceCheck = false;
        public static boolean lightThreadBind = false;
        public static boolean fpsStrategy = false;
        public static boolean optCfg = false;
        public static boolean turingShield = false;
        public static boolean reportException = false;
        public static boolean cpuApply = false;
        public static boolean spa = false;
        public static boolean spaReport = false;
        public static boolean netSmartSelect = false;
        public static boolean localWifiOptimize = false;
        public static boolean wifiUpLinkOptimize = false;
        public static boolean inputKey = false;

        public static boolean commonHaptic = true;
        public static boolean richTap = true;
        public static boolean bilink = true;



        public static boolean useNoneRichTap = false;

        public static boolean foldScreen = true;
        public static boolean superResolution = true;
        public static boolean frameInterpolation = true;
    }
}
