/*
 * Reads the OAID from Samsung's com.samsung.android.deviceidservice. The getter first checks that
 * the package is installed and reports vendor not supported when it is not. Otherwise it binds to
 * the package's DeviceIdService by explicit component. It then reads the id through
 * ISamsungDeviceIdService and reports success, a null OAID or an exception.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;
import com.belmeno.mgpa.deviceid.utils.OSUtil;

public class SamsungOaidGetter extends ServiceBindGetter {
    public void requestDeviceId() {
        if (!OSUtil.checkAppExsits(this.context, "com.samsung.android.deviceidservice")) {
            // Logs with android.util.Log under its own tag rather than through LogUtil.
            Log.d("MTGPA_IDGetter", "This device is not support for getting device id.");
            this.getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService"));
        bindOaidService(intent, new ServiceBinderCallback() {
            @Override
            public void onBinderObtained(IBinder iBinder) {
                readOaidFromBinder(iBinder);
            }
        });
    }

    /**
     * Since the proxy turns failed transactions into null, a failed remote call is reported as a
     * null OAID. Only exceptions raised outside the proxy, such as a null binder, reach the catch.
     */
    private void readOaidFromBinder(IBinder iBinder) {
        try {
            String oaid = ISamsungDeviceIdService.Stub.asInterface(iBinder).getOaid();
            if (TextUtils.isEmpty(oaid)) {
                this.getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            } else {
                this.getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            }
        } catch (Exception e) {
            LogUtil.error("get device id exception!", e);
            this.getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }

    public SamsungOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }
}
