package com.belmeno.mgpa.deviceid;

import android.content.Context;

import com.belmeno.mgpa.deviceid.base.HonorOaidGetter;
import com.belmeno.mgpa.deviceid.base.MeizuOaidGetter;
import com.belmeno.mgpa.deviceid.base.MsaOaidGetter;
import com.belmeno.mgpa.deviceid.base.NubiaOaidGetter;
import com.belmeno.mgpa.deviceid.base.OppoOaidGetter;
import com.belmeno.mgpa.deviceid.base.SamsungOaidGetter;
import com.belmeno.mgpa.deviceid.base.VivoDeviceIdGetter;
import com.belmeno.mgpa.deviceid.base.XiaomiDeviceIdGetter;
import com.belmeno.mgpa.deviceid.base.ZuiOaidGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;
import com.belmeno.mgpa.deviceid.utils.OSUtil;

/**
 * Entry of the device id module, reached by reflection from the SDK: it fetches the OAID through
 * the getter of the phone's vendor, which reports to the given IDeviceIDGetter.
 */
public final class DeviceIDHelper {
    private static final String VERSION_NAME = "1.0.0";

    private DeviceIDHelper() {
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * Hands the host's logger and brand source to the module; until then it logs to logcat and
     * knows no vendor.
     */
    public static void registerTool(IDeviceIDGetter.LogTool logTool, IDeviceIDGetter.OSTool osTool) {
        LogUtil.setProxy(logTool);
        OSUtil.setOsTool(osTool);
    }

    /**
     * Chooses the getter by the phone's manufacturer or brand; a phone of no known vendor gets
     * VENDOR_NOT_SUPPORT. Content-provider and reflection getters answer before this returns, the
     * service getters once their service is connected.
     */
    public static void getOAID(Context context, IDeviceIDGetter getter) {
        if (getter == null) {
            LogUtil.error("the device id getter is null.");
            return;
        }
        if (context == null) {
            getter.onComplete(DeviceIDResult.CONTEXT_IS_NULL, null);
            return;
        }
        OSUtil os = OSUtil.INSTANCE;
        if (os.isHuawei()) {
            // Honor phones also count as Huawei.
            new HonorOaidGetter(context, getter).requestDeviceId();
        } else if (os.isOppo()) {
            new OppoOaidGetter(context, getter).requestDeviceId();
        } else if (os.isVivo()) {
            new VivoDeviceIdGetter(context, getter).fetchOaid();
        } else if (os.isXiaomi()) {
            new XiaomiDeviceIdGetter(context, getter).fetchOaid();
        } else if (os.isSamsung()) {
            new SamsungOaidGetter(context, getter).requestDeviceId();
        } else if (os.isLenovo()) {
            new ZuiOaidGetter(context, getter).requestDeviceId();
        } else if (os.isMeizu()) {
            new MeizuOaidGetter(context, getter).requestDeviceId();
        } else if (os.isNubia()) {
            new NubiaOaidGetter(context, getter).requestDeviceId();
        } else if (os.isASUS() || os.isZTE() || os.isFreemeOS() || os.isCoolpad(context)) {
            new MsaOaidGetter(context, getter).requestDeviceId();
        } else {
            LogUtil.debug("no device id getter for this phone.");
            getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
        }
    }
}
