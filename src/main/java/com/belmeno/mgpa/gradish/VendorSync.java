/*
 * Connects the game to a vendor system service and moves data both ways. init applies cloud vendor
 * config, installs logging and device tools into VendorBridgeManager, and starts a connection over
 * the channel types listed in cloud config. The listener records the connected bridgeType; on
 * finish it marks the connection, sends the start scene and feature flags, then replays cached
 * game data. Incoming vendor updates are wrapped as JSON and posted through CallbackDispatcher,
 * with thermal updates throttled. Outgoing game data is filtered by isGameDataAllowed and
 * scene-transformed before it reaches the bridge or SSP. Every outgoing send returns early while
 * bridgeType is still NONE.
 */
package com.belmeno.mgpa.gradish;

import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;
import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.ServerConnectionListener;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VendorSync {

  /**
   * Volatile because it is written from the connection listener and read through
   * isVendorConnected. It is set to true on connect finish, and nothing in this class sets it back
   * to false.
   */
  private static volatile boolean vendorConnected;

  /**
   * Last thermal value that passed the throttle. It starts at -1, so the first real reading always
   * counts as a change.
   */
  private static int lastThermalValue = -1;

  /**
   * Time of the last thermal update that passed. Starting at 0 makes the first elapsed-time check
   * pass.
   */
  private static long lastThermalTime = 0;

  /**
   * Minimum gap in milliseconds between forwarded thermal updates. init replaces it with the
   * config's thermalUpdateInterval whenever vendorConfig is present.
   */
  private static int thermalIntervalMs = 5000;

  /**
   * Stays NONE until onConnectSuccess reports a type. It gates all outgoing sends and selects the
   * table in mapThermalValue.
   */
  private static VendorBridgeType bridgeType = VendorBridgeType.NONE;

  /**
   * The switch has only a default branch, so every game key comes back unchanged, e.g. 7 stays 7.
   */
  private static int toVendorKey(int gameKey) {
    switch (gameKey) {
      default:
        return gameKey;
    }
  }

  /**
   * Threshold mapping: 3 and above gives 2, 1 or 2 gives 1, and anything lower, negatives
   * included, gives 0.
   */
  private static int getThermalLevel(int thermalValue) {
    if (thermalValue >= 3) return 2;
    else if (thermalValue >= 1) return 1;
    return 0;
  }

  public static void init() {
    // When vendorConfig is null, no config slots are set and thermalIntervalMs keeps its 5000
    // default.
    VendorConfig configModel = ConfigManager2.getInstance().cloudConfig.vendorConfig;

    if (configModel != null) {
      String permissionCode = configModel.getPermissionCode();
      if (!TextUtils.isEmpty(permissionCode)) {
        // config slot 1: permission code
        VendorBridgeManager.setConfigData(1, permissionCode);
      }

      String gameFlags = configModel.getGameFlags();
      if (!TextUtils.isEmpty(gameFlags)) {
        // config slot 2: game flags
        VendorBridgeManager.setConfigData(2, gameFlags);
      }

      // Applied even when it is 0. In that case the throttle only rejects unchanged values.
      thermalIntervalMs = configModel.thermalUpdateInterval;
    }

    // Bridges get logging and brand/manufacturer lookups through these adapters, which delegate to
    // LogUtil and DeviceUtil. They are installed before the connection attempt below.
    VendorBridgeManager.setProxyUtils(
        new IVendorBridge.LogTool() {
          @Override
          public void debug(String message) {
            LogUtil.debug(message);
          }

          @Override
          public void print(String message) {
            LogUtil.print(message);
          }

          @Override
          public void error(String message) {
            LogUtil.error(message);
          }

          @Override
          public boolean isDebugMode() {
            return LogUtil.isDebugLogOpen();
          }
        },
        new IVendorBridge.OSTool() {
          @Override
          public String getBrand() {
            return DeviceUtil.getProductBrand();
          }

          @Override
          public String getManufacturer() {
            return DeviceUtil.getProductManufacture();
          }
        });

    // getAvailableBridgeTypes can pass null here when the cloud channel list is absent.
    VendorBridgeManager.checkAvailableVendorBridge(
        AppUtil.getAppContext(),
        getAvailableBridgeTypes(),
        new ServerConnectionListener() {
          @Override
          public void onConnectSuccess(VendorBridgeType connectedType) {
            // Recorded before onConnectFinished runs in the normal flow, so the replay below sees
            // a non-NONE type.
            bridgeType = connectedType;
          }

          @Override
          public void onConnectFinished() {
            // Order matters: the flag is set first, then the start scene and feature flags go out,
            // then cached data is replayed and pre-download support is reported.
            vendorConnected = true;
            onVendorConnected();
            resendCachedGameData();
          }

          // A failed or broken connection changes no state, so bridgeType and vendorConnected keep
          // whatever values they had.
          @Override
          public void onConnectFail() {}

          @Override
          public void onConnectionBroken() {}

          @Override
          public void onUpdatePhoneInfo(VendorKey key, String value) {
            LogUtil.debug("phone info update key: %d , value: %s", key.getKey(), String.valueOf(value));
            switch (key) {
              // Empty unique ids are ignored, so a stored id is not overwritten with blank.
              case UNIQUE_ID:
                if (!TextUtils.isEmpty(value)) {
                  UniqueIdHolder.store(value);
                }
                break;

              // The three thermal keys share one throttle state, so a FREQUENCY_LEVEL of 1
              // arriving right after a TEMPERATURE_LEVEL of 1 is rejected as unchanged.
              case TEMPERATURE_LEVEL:
              case FREQUENCY_SIGNAL:
              case FREQUENCY_LEVEL:
                if (!shouldSendThermalUpdate(bridgeType, key, value)) {
                  LogUtil.debug("thermal state update frequency is limited!.");
                  break;
                }
                String thermalJson = buildThermalJson(bridgeType, key, value);
                // null means the value could not be parsed. A length of 2 or less is the empty
                // object "{}", produced when FREQUENCY_SIGNAL arrives with value 2.
                if (thermalJson == null) {
                  LogUtil.error("wrapper vendor thermal data exception.");
                  break;
                } else if (thermalJson.length() <= 2) {
                  LogUtil.error("wrapper vendor thermal data is empty, no need to send to app!");
                  break;
                }
                CallbackDispatcher.getInstance().postCallback(new CallbackEvent(CallbackKey.VENDOR, thermalJson));
                break;
              // Posts {"PreDownloadServiceSwitch": value}. If put throws, the error is printed and
              // the object is still posted.
              case CTRL_PRE_DOWNLOAD_SERVICE_SWITCH:
                JSONObject rst = new JSONObject();
                try {
                  rst.put("PreDownloadServiceSwitch", value);
                } catch (JSONException exception) {
                  exception.printStackTrace();
                }
                CallbackDispatcher.getInstance().postCallback(new CallbackEvent(CallbackKey.PRE_DOWNLOAD_SERVICE, rst.toString()));
                break;
              // The payload is named by the numeric key id. It is queued for later readers, posted
              // as a callback, and also offered to VendorDataObserver's INSTANCE through
              // reflection.
              case SuperResolution:
                try {
                  JSONObject jsonObject = new JSONObject();
                  jsonObject.put(String.valueOf(key.getKey()), value);

                  String json = jsonObject.toString();
                  VendorRequest.superResolutionQueue.offer(json);
                  CallbackDispatcher.getInstance().postCallback(new CallbackEvent(CallbackKey.VENDOR, json));
                  Reflect.onClass("com.belmeno.mgpa.superframe.VendorDataObserver").field("INSTANCE").call("offer", key, value);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                break;
              // Same three-way delivery as super resolution, but queued on
              // frameInterpolationQueue.
              case FrameInterpolation:
                try {
                  JSONObject jsonObject = new JSONObject();
                  jsonObject.put(String.valueOf(key.getKey()), value);

                  String json = jsonObject.toString();
                  VendorRequest.frameInterpolationQueue.offer(json);
                  CallbackDispatcher.getInstance().postCallback(new CallbackEvent(CallbackKey.VENDOR, json));
                  Reflect.onClass("com.belmeno.mgpa.superframe.VendorDataObserver").field("INSTANCE").call("offer", key, value);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                break;
            }
          }

          // Keys that are not numeric still get their JSON callback, because posting happens
          // before parseInt throws. Only the input-event forwarding is skipped in that case.
          @Override
          public void onUpdatePhoneInfo(String key, String value) {
            try {
              JSONObject jsonObject = new JSONObject();
              jsonObject.put(key, value);

              String json = jsonObject.toString();
              CallbackDispatcher.getInstance().postCallback(new CallbackEvent(CallbackKey.VENDOR, json.toString()));

              // Numeric keys that ConfigDispatcher marks as input-event keys are also sent to
              // InputEventManager's INSTANCE through reflection.
              int keyID = Integer.parseInt(key);
              if (ConfigDispatcher.INSTANCE.isInputEventKey(keyID)) {
                Reflect.onClass("com.belmeno.mgpa.input.InputEventManager")
                    .field("INSTANCE")
                    .call("dispatchVendorKeyValueEvent", keyID, value);
              }
            } catch (Exception e) {
              LogUtil.debug("update phone string/string info exception.", e);
            }
          }
        });
  }

  public static boolean isVendorConnected() {
    return vendorConnected;
  }

  /**
   * Turns cloud channel names into bridge types and drops names that resolve to NONE. It returns
   * null, not an empty list, when vendorListConfig is missing.
   */
  private static ArrayList getAvailableBridgeTypes() {
    ArrayList<VendorBridgeType> availableTypes = new ArrayList();
    ChannelList vendorList = ConfigManager2.getInstance().cloudConfig.vendorListConfig;
    if (vendorList == null) return null;
    ArrayList<String> names = vendorList.getChannels();

    for (String availableVendorType : names) {
      VendorBridgeType bridgeType = VendorBridgeType.getTypeByStr(availableVendorType);
      if (bridgeType != VendorBridgeType.NONE) availableTypes.add(bridgeType);
    }

    return availableTypes;
  }

  public static String getSspHardwareData() {
    return VendorBridgeManager.getSSPHardwareData();
  }

  public static String getUniqueId() {
    return VendorBridgeManager.getSystemData(VendorKey.UNIQUE_ID.getKeyStr(), "");
  }

  public static VendorBridgeType getBridgeType() {
    return bridgeType;
  }

  public static boolean isSspAvailable() {
    return VendorBridgeManager.isSSPAvailable();
  }

  /**
   * Replays game data that was cached before the connection. Numeric keys go out together in one
   * map, String keys go out one by one through updateStringData, and keys of other types are only
   * logged. Null values become the text "null" through String.valueOf.
   */
  public static void resendCachedGameData() {
    if (DataRecorder.mGameDataCacheMap != null && DataRecorder.mGameDataCacheMap.size() > 0) {
      HashMap<Object, String> sendMap = new HashMap<>();
      Set<Map.Entry<Object, String>> cacheSet = DataRecorder.mGameDataCacheMap.entrySet();
      for (Map.Entry<Object, String> entry : cacheSet) {
        if (entry.getKey() instanceof Number) {
          sendMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        } else if (entry.getKey() instanceof String) {
          CallbackDispatcher.getInstance().updateStringData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        } else {
          LogUtil.error("cache data format is not matched.");
        }
      }
      CallbackDispatcher.getInstance().updateGameDataMap(sendMap);
      // The cache is cleared after the replay, so a second call skips straight to the pre-download
      // report.
      DataRecorder.mGameDataCacheMap = null;
    } else {
      LogUtil.debug("no cache data need to resend.");
    }

    // Runs whether or not there was anything to replay.
    PreDownloadStatus.reportPreDownloadSupport();
  }

  /**
   * Builds one map that always holds the START scene and adds the net-latency scene when it is
   * non-empty. Each feature flag is added as "1" only when it is on; a flag that is off is left
   * out rather than sent as "0".
   */
  private static void sendSceneAndFeatureFlags() {
    HashMap<String, String> dataMap = new HashMap<>();
    dataMap.put(KogKey.SCENE.getKeyStr(), SceneID.START.getSceneID());

    String netLatencyOptScene = ConfigManager2.getInstance().cloudConfig.netLatencyOptScene;
    if (!TextUtils.isEmpty(netLatencyOptScene)) {
      dataMap.put(KogKey.NET_LATENCY_OPT_SCENE.getKeyStr(), netLatencyOptScene);
    }

    if (DataRecorder.FeatureStatus.localWifiOptimize) {
      dataMap.put(KogKey.LOCAL_WIFI_OPTIMIZE.getKeyStr(), "1");
    }
    if (DataRecorder.FeatureStatus.wifiUpLinkOptimize) {
      dataMap.put(KogKey.WIFI_UPLINK_OPTIMIZE.getKeyStr(), "1");
    }

    if (DataRecorder.FeatureStatus.netSmartSelect) {
      dataMap.put(KogKey.NET_SMART_SELECTION.getKeyStr(), "1");
    }
    CallbackDispatcher.getInstance().updateGameDataMap(dataMap);
  }

  /**
   * Called from onConnectFinished once the connection completes.
   */
  static void onVendorConnected() {
    sendSceneAndFeatureFlags();
  }

  /**
   * Single-value path. It does nothing without a bridge, then filters, then maps the key and
   * transforms scene values before the update.
   */
  public static void sendGameData(int key, String value) {
    if (bridgeType == VendorBridgeType.NONE) return;

    if (isGameDataAllowed(key, value)) {
      VendorBridgeManager.updateGameInfo(toVendorKey(key), transformGameValue(key, value));
    } else {
      LogUtil.debug("game data key: %d & value: %s is forbidden to send to vendor.", key, value);
    }
  }

  /**
   * Entry point for one game value. It may replace a scene id with a configured scene type, then
   * routes to SSP or to the direct bridge path. Any Throwable is caught and only logged.
   */
  public static void handleGameData(int key, String value) {
    try {
      if (key == KogKey.SCENE.getKey() && DataRecorder.isSceneTypeControlOpen()) {
        int sceneType = SceneTypeManager.getInstance().getSceneType(value);
        // -2 means there is no cloud scene-type config and -1 means the scene is not mapped. In
        // both cases only a log line is written and the original value continues on. Any other
        // result, such as 3, replaces the value with "3".
        if (sceneType == -2) {
          LogUtil.debug("handleGameDataSync: can't get scene type config from cloud.");
        } else if (sceneType == -1) {
          LogUtil.debug("handleGameDataSync: do not need send scene to vendor. id: %s", value);
        } else {
          value = String.valueOf(sceneType);
        }
      }

      // When SSP is on, the SSP dispatcher takes the data instead of the direct bridge.
      if (DataRecorder.isSSPFuncOpen()) {
        SspDispatcher.getInstance().sendGameData(key, value);
      } else {
        sendGameData(key, value);
      }
    } catch (Throwable e) {
      LogUtil.debug("handleGameDataSync: exception for key: %d", key);
    }
  }

  /**
   * String keys are parsed to ints. Non-numeric keys and filtered entries are skipped
   * individually, and the rest of the map is still sent.
   */
  public static void sendGameDataMap(HashMap gameData) {
    if (bridgeType == VendorBridgeType.NONE) return;

    HashMap<Integer, String> vendorMap = new HashMap<>();
    Set<Map.Entry<String, String>> entries = gameData.entrySet();
    for (Map.Entry<String, String> entry : entries) {
      String keyStr = entry.getKey();
      try {
        // Keys like "01" and "1" parse to the same int, so the later entry in HashMap iteration
        // order overwrites the earlier one.
        int gk = Integer.parseInt(keyStr);
        String value = entry.getValue();
        if (isGameDataAllowed(gk, value)) {
          int vk = toVendorKey(gk);
          String vv = transformGameValue(gk, value);
          vendorMap.put(vk, vv);
        } else {
          LogUtil.debug("game data in map key: %d & value: %s is forbidden to send to vendor.", gk, value);
        }
      } catch (Exception e) {
        LogUtil.debug("game data for vendor transform exception. key: %s", keyStr);
      }
    }
    // Sent even when every entry was skipped, in which case the map is empty.
    VendorBridgeManager.updateGameInfo(vendorMap);
  }

  // only passes when the value changed and the configured interval has elapsed
  private static boolean shouldSendThermalUpdate(VendorBridgeType bridge, VendorKey key, String value) {
    // A value that is not numeric throws NumberFormatException here. Example with a 5000 ms
    // interval: value 1 at t=6000 passes, value 2 at t=9000 is rejected, and value 2 at t=12000
    // passes. A rejected update does not move lastThermalValue or lastThermalTime.
    int currentValue = Integer.parseInt(value);
    if (currentValue == lastThermalValue) {
      return false;
    }
    long now = System.currentTimeMillis();
    if (now - lastThermalTime < thermalIntervalMs) {
      return false;
    }
    lastThermalValue = currentValue;
    lastThermalTime = now;
    return true;
  }

  /**
   * Only the scene key is changed. Each scene value, transformed or not, is also recorded as the
   * current transformed scene id.
   */
  private static String transformGameValue(int key, String value) {
    if (key == KogKey.SCENE.getKey()) {
      String mappedValue = transformSceneId(value, VendorBridgeManager.getAvailableVendorBridgeType());
      LogUtil.debug("Game data scene need transform, last: %s , new: %s", value, mappedValue);
      DataRecorder.setCurrentTransformSceneID(mappedValue);
      return mappedValue;
    }
    return value;
  }

  /**
   * Builds the thermal callback JSON. It returns null on a parse failure and "{}" when the key
   * combination adds nothing.
   */
  private static String buildThermalJson(VendorBridgeType bridge, VendorKey key, String value) {
    try {
      int thermalValue = Integer.parseInt(value);
      JSONObject json = new JSONObject();
      // A temperature level produces three fields. The frequency signal is fixed at "2" and the
      // level is mapped per bridge; for example, on an OPPO bridge "3" gives temperature "3",
      // signal "2" and level "2".
      if (key == VendorKey.TEMPERATURE_LEVEL) {
        json.put(VendorKey.TEMPERATURE_LEVEL.getKeyStr(), String.valueOf(thermalValue));
        json.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), "2");
        json.put(VendorKey.FREQUENCY_LEVEL.getKeyStr(), String.valueOf(mapThermalValue(bridge, thermalValue)));
      } else if (key == VendorKey.FREQUENCY_LEVEL) {
        // A frequency level produces the fixed signal "2" and the mapped level, with no
        // temperature field.
        json.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), "2");
        json.put(VendorKey.FREQUENCY_LEVEL.getKeyStr(), String.valueOf(mapThermalValue(bridge, thermalValue)));
      } else if (key == VendorKey.FREQUENCY_SIGNAL && thermalValue != 2) {
        // A frequency signal is passed through as given, unless it equals 2.
        json.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), value);
      }
      return json.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String getPreDownloadSwitch(String key) {
    try {
      return VendorBridgeManager.getSystemData(VendorKey.CTRL_PRE_DOWNLOAD_SERVICE_SWITCH, key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // "-1" is returned only when the bridge call throws.
    return "-1";
  }

  public static String getSystemData(VendorKey key, String defaultValue) {
    try {
      return VendorBridgeManager.getSystemData(key, defaultValue);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // On an exception this returns "", not defaultValue.
    return "";
  }

  /**
   * The primary key/value pair is checked by isGameDataAllowed and sent as given. Entries in
   * sspData are key-mapped and transformed but not filtered.
   */
  public static void sendGameInfoToSsp(int key, String value, HashMap sspData) {
    if (bridgeType == VendorBridgeType.NONE || !isGameDataAllowed(key, value)) return;
    // sspData entries are put after the primary pair, so an entry with the same numeric key
    // replaces the primary value.
    if (sspData != null) {
      HashMap<Integer, String> vendorMap = new HashMap();
      vendorMap.put(key, value);
      Set<Map.Entry<String, String>> entries = sspData.entrySet();
      for (Map.Entry<String, String> entry : entries) {
        try {
          int pk = Integer.parseInt(entry.getKey());
          String pv = entry.getValue();
          vendorMap.put(toVendorKey(pk), transformGameValue(pk, pv));
        } catch (Exception e) {
          LogUtil.debug("ssp key data shouldn't be a string, ple check!");
        }
      }
      VendorBridgeManager.updateGameInfoToSSP(vendorMap);
    } else {
      VendorBridgeManager.updateGameInfoToSSP(key, value);
    }
  }

  /**
   * Merges filtered game data with unfiltered SSP data into one SSP update. SSP entries are added
   * second, so they win when a key collides.
   */
  public static void sendGameInfoMapsToSsp(HashMap gameDataMap, HashMap sspDataMap) {
    if (bridgeType == VendorBridgeType.NONE) return;

    HashMap<Integer, String> vendorDataMap = new HashMap();

    Set<Map.Entry<String, String>> gameEntryset = gameDataMap.entrySet();
    for (Map.Entry<String, String> entry : gameEntryset) {
      try {
        int gk = Integer.parseInt(entry.getKey());
        String gv = entry.getValue();
        if (isGameDataAllowed(gk, gv)) {
          vendorDataMap.put(toVendorKey(gk), transformGameValue(gk, gv));
        }
      } catch (Exception e) {
        LogUtil.debug("game key data shouldn't be a string, ple check! key: %s", entry.getKey());
      }
    }

    // A null sspDataMap sends only the game entries.
    if (sspDataMap != null) {
      Set<Map.Entry<String, String>> sspEntryset = sspDataMap.entrySet();
      for (Map.Entry<String, String> entry : sspEntryset) {
        try {
          int pk = Integer.parseInt(entry.getKey());
          String pv = entry.getValue();
          vendorDataMap.put(toVendorKey(pk), transformGameValue(pk, pv));
        } catch (Exception e) {
          LogUtil.debug("ssp key data shouldn't be a string, ple check! key: %s", entry.getKey());
        }
      }
    }
    VendorBridgeManager.updateGameInfoToSSP(vendorDataMap);
  }

  /**
   * Fixed deny list: RESET_THREAD_TID and OPEN_ID are always blocked, and the other listed keys
   * are blocked only while their feature switch is off. Anything left over then goes through the
   * cloud filter, if one is set, and is allowed by default.
   */
  private static boolean isGameDataAllowed(int key, String value) {
    if (key == KogKey.SCENE.getKey() && !DataRecorder.isSceneFuncOpen()) {
      return false;
    } else if (key == KogKey.THREAD_TID.getKey() && !DataRecorder.isThreadFuncOpen()) {
      return false;
    } else if (key == KogKey.LIGHT_THREAD_TID.getKey() && !DataRecorder.isLightThreadFuncOpen()) {
      return false;
    } else if (key == KogKey.RESET_THREAD_TID.getKey()) {
      return false;
    } else if (key == KogKey.USERS_COUNT.getKey() && !DataRecorder.isUserCountFuncOpen()) {
      return false;
    } else if (key == KogKey.NET_LATENCY.getKey() && !DataRecorder.isNetLatencyFuncOpen()) {
      return false;
    } else if (key == KogKey.CPU_LEVEL.getKey() && !DataRecorder.isCpuApplyFuncOpen()) {
      return false;
    } else if (key == KogKey.GPU_LEVEL.getKey() && !DataRecorder.isGpuApplyFuncOpen()) {
      return false;
    } else if (key == KogKey.OPEN_ID.getKey()) {
      return false;
    }

    if (ConfigManager2.getInstance().cloudConfig.gameDataFilter != null) {
      return !ConfigManager2.getInstance().cloudConfig.gameDataFilter.isFiltered(String.valueOf(key), value);
    }

    return true;
  }

  /**
   * Returns the input unchanged unless scene transform is on and the cloud config maps this id to
   * a non-null replacement.
   */
  public static String transformSceneId(String key, VendorBridgeType bridge) {
    if (DataRecorder.isSceneTransformOpen()) {
      if (ConfigManager2.getInstance().cloudConfig.sceneTransformConfig == null) {
        LogUtil.debug("can't get transform scene config from cloud, ple check it.");
      } else {
        String temp = ConfigManager2.getInstance().cloudConfig.sceneTransformConfig.getTransformedScene(key);
        if (temp != null) {
          key = temp;
        }
      }
    } else {
      LogUtil.debug("do not need transform scene for vendor/game/channel.");
    }

    return key;
  }

  /**
   * Maps a game thermal value to a 0..2 level; the thresholds depend on the bridge type.
   */
  private static int mapThermalValue(VendorBridgeType vendorBridgeType, int gameThermal) {
    switch (vendorBridgeType) {
      case SOCKET:
      case OPPO:
      case OPPO_COSA:
      case XIAOMI:
      case SAMSUNG_INTERNATIONAL:
      case KOGSOCKET:
      case VIVO_KOG_BINDER:
        // In this group, 2 and above gives 2, exactly 1 gives 1, and 0 or negatives give 0.
        if (gameThermal >= 2) {
          return 2;
        }
        return gameThermal == 1 ? 1 : 0;
      case VIVO_SOCKET:
      case VIVO_BINDER:
        // The Vivo socket and binder types need 3 or more for level 2. For example, 2 gives 1 here
        // but 2 in the group above.
        if (gameThermal >= 3) {
          return 2;
        }
        return gameThermal >= 1 ? 1 : 0;
      default:
        // Any other type, NONE included, uses the same thresholds as the Vivo case.
        return getThermalLevel(gameThermal);
    }
  }
}
