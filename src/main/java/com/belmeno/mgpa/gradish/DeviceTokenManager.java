/*
 * Bridges the SDK to a separate device id module that it reaches only by reflection through the
 * DeviceIDHelper class name. isAvailable probes the module by asking for its version name, and
 * both entry points return early when it fails. fetchOaid first registers logging and device-info
 * adapters with the module, then asks it for the OAID. The module's reply is turned into an error
 * code plus the OAID string and handed to an OaidCallback.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.reflectinterface.IDeviceTokenListener;
import com.belmeno.mgpa.reflectinterface.IDeviceTokenLog;
import com.belmeno.mgpa.reflectinterface.IDeviceTokenOS;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

public abstract class DeviceTokenManager {

    private static final String tag = SdkConstants.NAME + "_DeviceToken";

    /**
     * Only a positive result is cached, so while the module is missing every call repeats the
     * reflective probe.
     */
    private static boolean moduleAvailable = false;

    private static String readVersionName() {
        return Reflect.onClass("com.belmeno.mgpa.deviceid.DeviceIDHelper").call("getVersionName").get();
    }

    public static boolean isAvailable() {
        try {
            if (moduleAvailable) {
                return true;
            }
            // A null or empty version name means unavailable. Any throwable, such as a missing
            // class or a failing method, also ends in false.
            String version = readVersionName();

            if (TextUtils.isEmpty(version)) {
                moduleAvailable = false;
                LogUtil.d(tag, "device token module is not available!");
            } else {
                LogUtil.d(tag, "device token module is available, version: " + version);
                moduleAvailable = true;
            }
            return moduleAvailable;
        } catch (Throwable e) {
            // device id module missing or failing: treated as unavailable
        }
        return false;
    }

    public static void registerTools() {

        if (!isAvailable()) {
            LogUtil.d(tag, "device token module is not available!");
            return;
        }
        // Each module log level maps onto LogUtil: debug goes to d, error to e and print to i, all
        // under this class's tag.
        IDeviceTokenLog logTool = new IDeviceTokenLog() {
            @Override
            public void debug(String msg) {
                LogUtil.d(getTag(), msg);
            }

            @Override
            public void error(String msg) {
                LogUtil.e(getTag(), msg);
            }

            @Override
            public void print(String msg) {
                LogUtil.i(getTag(), msg);
            }
        };
        IDeviceTokenOS osTool = new IDeviceTokenOS() {
            @Override
            public String getBrand() {
                return DeviceUtil.getProductBrand();
            }

            @Override
            public String getManufacturer() {
                return DeviceUtil.getProductManufacture();
            }
        };
        // A registration failure is printed and swallowed, so fetchOaid(Context) still goes on to
        // request the OAID.
        try {
            registerTool(logTool, osTool);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Registers the SDK's tools with the device id module and fetches the OAID into OaidHelper.
     */
    public static void fetchOaid(Context context) {
        registerTools();
        fetchOaid(context, new OaidHelper());
    }

    static void fetchOaid(Context context, final OaidCallback callback) {
        if (!isAvailable()) {
            LogUtil.d(tag, "device token module is not available!");
            return;
        }
        try {
            // The argument is an IDeviceTokenListener, so this call goes to the private overload,
            // not back into this method.
            fetchOaid(context, new IDeviceTokenListener() {
                @Override
                public void onComplete(Object resultList, String oaid) {
                    // The result object's "code" field is read reflectively and passed to the
                    // callback together with the OAID.
                    int errorCode = Reflect.on(resultList).field("code").get();
                    callback.onResult(errorCode, oaid);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static String getTag() {
        return tag;
    }


    private static void registerTool(IDeviceTokenLog logTool, IDeviceTokenOS osTool) {
        // Reflect.as presents each adapter as the module's own interface type, which is what its
        // registerTool method is given.
        Object logToolReflect = Reflect.on(logTool).as(IDeviceIDGetter.LogTool.class);
        Object OSToolReflect = Reflect.on(osTool).as(IDeviceIDGetter.OSTool.class);
        Reflect.onClass("com.belmeno.mgpa.deviceid.DeviceIDHelper")
                .call("registerTool", logToolReflect, OSToolReflect);
    }

    private static void fetchOaid(Context context,IDeviceTokenListener listener) {
        Object listenerReflect =  Reflect.on(listener).as(IDeviceIDGetter.class);
        Reflect.onClass("com.belmeno.mgpa.deviceid.DeviceIDHelper").call("getOAID", context, listenerReflect);
    }

}
