package com.belmeno.mgpa.vendor;

import android.content.Context;
import android.util.SparseArray;

import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.BaseVendorBridge;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendor.utils.OppoCosaBridge;
import com.belmeno.mgpa.vendor.utils.OppoOifaceBridge;
import com.belmeno.mgpa.vendor.utils.SamsungBridge;
import com.belmeno.mgpa.vendor.utils.StandardBinderV1Bridge;
import com.belmeno.mgpa.vendor.utils.StandardBinderV2Bridge;
import com.belmeno.mgpa.vendor.utils.TgpaBinderBridge;
import com.belmeno.mgpa.vendor.utils.VendorConnectListener;
import com.belmeno.mgpa.vendor.utils.XiaomiBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds the chain of vendor bridges, walks it until one connects, and sends the game's data to
 * that one. Data calls do nothing while no bridge is connected.
 */
public final class VendorBridgeManager {
    /**
     * The bridges this build has, in the order they are tried when the cloud gives no vendor list.
     */
    private static final List<VendorBridgeType> DEFAULT_TYPES = Arrays.asList(
            VendorBridgeType.OPPO_COSA, VendorBridgeType.OPPO, VendorBridgeType.XIAOMI,
            VendorBridgeType.SAMSUNG_INTERNATIONAL, VendorBridgeType.STANDARD_BINDER_V2,
            VendorBridgeType.STANDARD_BINDER_V1, VendorBridgeType.TGPABINDER_INTERNATIONAL);

    private static final SparseArray<String> configData = new SparseArray<>();
    private static IVendorBridge.OSTool osTool;
    private static volatile IVendorBridge availableBridge;

    private VendorBridgeManager() {
    }

    /**
     * Slot 1 holds the game's permission code, slot 2 its flags; the binder bridges hand them to
     * the vendor service when they bind.
     */
    public static void setConfigData(int slot, String value) {
        configData.put(slot, value);
    }

    public static String getConfigData(int slot) {
        return configData.get(slot);
    }

    public static void setProxyUtils(IVendorBridge.LogTool logTool, IVendorBridge.OSTool os) {
        LogUtil.setProxy(logTool);
        osTool = os;
    }

    /**
     * Chains a bridge for each listed type that fits this phone, in list order (a null list means
     * every bridge of this build), and starts the check at the first. The listener hears the
     * connected type and the end of the walk.
     */
    public static void checkAvailableVendorBridge(Context context, ArrayList<VendorBridgeType> types,
                                                  final ServerConnectionListener listener) {
        AppUtil.setAppContext(context);
        availableBridge = null;
        VendorConnectListener connectListener = new VendorConnectListener() {
            @Override
            public void onConnectSuccess(IVendorBridge sdk) {
                LogUtil.print("vendor bridge %s connected.", sdk.getBridgeType().getName());
                availableBridge = sdk;
                listener.onConnectSuccess(sdk.getBridgeType());
            }

            @Override
            public void onConnectFail(IVendorBridge sdk) {
                listener.onConnectFail();
            }

            @Override
            public void onConnectionBroken(IVendorBridge sdk) {
                if (availableBridge == sdk) {
                    availableBridge = null;
                }
                listener.onConnectionBroken();
            }

            @Override
            public void onConnectFinished() {
                listener.onConnectFinished();
            }

            @Override
            public void onUpdatePhoneInfo(VendorKey key, String data) {
                listener.onUpdatePhoneInfo(key, data);
            }

            @Override
            public void onUpdatePhoneInfo(String key, String data) {
                listener.onUpdatePhoneInfo(key, data);
            }
        };

        BaseVendorBridge first = null;
        BaseVendorBridge last = null;
        for (VendorBridgeType type : types == null ? DEFAULT_TYPES : types) {
            BaseVendorBridge bridge = createBridge(type);
            if (bridge == null) {
                continue;
            }
            bridge.listener = connectListener;
            if (last == null) {
                first = bridge;
            } else {
                last.setSuccessor(bridge);
            }
            last = bridge;
        }
        if (first == null) {
            LogUtil.print("no vendor bridge fits this phone.");
            listener.onConnectFinished();
            return;
        }
        first.checkVendorServer();
    }

    /**
     * Null for a type this build has no bridge for, or whose vendor is not this phone's.
     */
    private static BaseVendorBridge createBridge(VendorBridgeType type) {
        switch (type) {
            case OPPO_COSA:
                return isPhoneOf("oppo", "oneplus", "realme") ? new OppoCosaBridge() : null;
            case OPPO:
                return isPhoneOf("oppo", "oneplus", "realme") ? new OppoOifaceBridge() : null;
            case XIAOMI:
                return isPhoneOf("xiaomi", "redmi", "blackshark") ? new XiaomiBridge() : null;
            case SAMSUNG_INTERNATIONAL:
                return isPhoneOf("samsung") ? new SamsungBridge() : null;
            case STANDARD_BINDER_V1:
                return new StandardBinderV1Bridge();
            case STANDARD_BINDER_V2:
                return new StandardBinderV2Bridge();
            case TGPABINDER_INTERNATIONAL:
                return new TgpaBinderBridge();
            default:
                LogUtil.debug("no bridge for vendor type %s in this build.", type.getName());
                return null;
        }
    }

    private static boolean isPhoneOf(String... vendors) {
        if (osTool == null) {
            return false;
        }
        String brand = String.valueOf(osTool.getBrand()).toLowerCase(Locale.ENGLISH);
        String manufacturer = String.valueOf(osTool.getManufacturer()).toLowerCase(Locale.ENGLISH);
        for (String vendor : vendors) {
            if (vendor.equals(brand) || vendor.equals(manufacturer)) {
                return true;
            }
        }
        return false;
    }

    public static IVendorBridge getAvailableVendorBridgeAdapter() {
        return availableBridge;
    }

    public static VendorBridgeType getAvailableVendorBridgeType() {
        IVendorBridge bridge = availableBridge;
        return bridge == null ? VendorBridgeType.NONE : bridge.getBridgeType();
    }

    public static String getSystemData(String keyStr, String value) {
        return getSystemData(VendorKey.getVendorKey(keyStr), value);
    }

    /**
     * Null while no bridge is connected.
     */
    public static String getSystemData(VendorKey key, String value) {
        IVendorBridge bridge = availableBridge;
        return bridge == null ? null : bridge.getSystemData(key, value);
    }

    public static boolean isSSPAvailable() {
        IVendorBridge bridge = availableBridge;
        return bridge != null && bridge.isSSPAvailable();
    }

    public static String getSSPHardwareData() {
        IVendorBridge bridge = availableBridge;
        return bridge == null ? "ERROR" : bridge.getSSPHardwareData();
    }

    public static void updateGameInfo(int key, String value) {
        IVendorBridge bridge = availableBridge;
        if (bridge != null) {
            bridge.updateGameInfo(key, value);
        }
    }

    public static void updateGameInfo(HashMap<Integer, String> kv) {
        IVendorBridge bridge = availableBridge;
        if (bridge != null) {
            bridge.updateGameInfo(kv);
        }
    }

    public static void updateGameInfoToSSP(int key, String value) {
        IVendorBridge bridge = availableBridge;
        if (bridge != null) {
            bridge.updateGameInfoToSSP(key, value);
        }
    }

    public static void updateGameInfoToSSP(HashMap<Integer, String> kv) {
        IVendorBridge bridge = availableBridge;
        if (bridge != null) {
            bridge.updateGameInfoToSSP(kv);
        }
    }
}
