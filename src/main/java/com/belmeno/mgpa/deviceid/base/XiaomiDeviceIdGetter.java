/*
 * Fetches the OAID by reflection on a system class: the constructor loads the class, creates an
 * instance and looks up getOAID(Context) once, and each fetchOaid call reuses them. If any lookup
 * failed, fetchOaid reports VENDOR_NOT_SUPPORT; otherwise it reports SUCCESS, OAID_GET_NULL or
 * OAID_GET_EXCEPTION.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

import java.lang.reflect.Method;

public class XiaomiDeviceIdGetter extends BaseDeviceIdGetter {

    private Class providerClass;
    private Object providerInstance;
    private Method getOaidMethod;

    public XiaomiDeviceIdGetter(Context mContext, IDeviceIDGetter getter) {
        super(mContext, getter);
        initProvider();
    }

    private void initProvider() {
        try {
            providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
            providerInstance = providerClass.newInstance();
            getOaidMethod = providerClass.getMethod("getOAID", Context.class);
        } catch (Exception e) {
            LogUtil.error("This device is not support for getting xiaomi device id.", e);
        }
    }

    private boolean isProviderReady() {
        return providerClass != null && providerInstance != null && getOaidMethod != null;
    }

    public void fetchOaid() {
        if (!isProviderReady()) {
            getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
            return;
        }
        try {
            String oaid = (String) getOaidMethod.invoke(providerInstance, context);
            if (!TextUtils.isEmpty(oaid)) {
                getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            } else {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            }
        } catch (Throwable throwable) {
            LogUtil.debug("get device id exception!", throwable);
            getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }
}
