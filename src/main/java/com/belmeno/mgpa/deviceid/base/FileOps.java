package com.belmeno.mgpa.deviceid.base;

import android.content.Context;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

/**
 * The last stage of the Honor/Huawei getter, reached when neither the system settings nor the
 * Honor ID service gave an id: no other source is left, so the phone is reported unsupported.
 */
public class FileOps extends BaseDeviceIdGetter {

    public FileOps(Context context, IDeviceIDGetter getter) {
        super(context, getter);
    }

    public void requestDeviceId() {
        LogUtil.debug("no honor id service on this device, the device id is not supported.");
        getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
    }
}
