/*
 * Reads the OAID from the com.zui.deviceidservice service. The getter binds by explicit component
 * with no prior installation check, and reads the id through IZuiDeviceIdInterface once the binder
 * arrives. Each result is reported to the getter as success, a null OAID or an exception.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

public class ZuiOaidGetter extends ServiceBindGetter {
    /**
     * No package check is made here, so any handling of a missing service depends on
     * bindOaidService.
     */
    public void requestDeviceId() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"));
        bindOaidService(intent, new ServiceBinderCallback() {
            @Override
            public void onBinderObtained(IBinder iBinder) {
                readOaidFromBinder(iBinder);
            }
        });
    }

    private void readOaidFromBinder(IBinder iBinder) {
        try {
            // A null binder gives a null interface and an exception that the catch reports. A
            // failed transaction gives null and is reported as a null OAID.
            String oaid = IZuiDeviceIdInterface.Stub.asInterface(iBinder).getOaid();
            if (TextUtils.isEmpty(oaid)) {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            } else {
                getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            }
        } catch (Exception e) {
            LogUtil.error("get device id exception!", e);
            getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }

    public ZuiOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }
}
