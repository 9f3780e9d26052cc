/*
 * Reads the OAID through the com.mdid.msa service. If that package is not installed, the getter
 * reports vendor not supported without binding. Otherwise it binds with an explicit component, an
 * action and two extras. The binder it receives goes to readOaidFromBinder, which calls
 * IMsaIdInterface.getOaid and reports success, a null OAID or an exception.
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
import com.belmeno.mgpa.deviceid.utils.OSUtil;

public class MsaOaidGetter extends ServiceBindGetter {
    public void requestDeviceId() {
        if (!OSUtil.checkAppExsits(this.context, "com.mdid.msa")) {
            LogUtil.debug("This device is not support for getting device id.");
            this.getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mdid.msa", "com.mdid.msa.service.MsaKlService"));
        intent.setAction("com.bun.msa.action.start.service");
        // Passes this app's package name and a runinset flag of true to the service as extras.
        intent.putExtra("com.bun.msa.param.pkgname", this.context.getPackageName());
        intent.putExtra("com.bun.msa.param.runinset", true);
        bindOaidService(intent, new ServiceBinderCallback() {
            @Override
            public void onBinderObtained(IBinder iBinder) {
                readOaidFromBinder(iBinder);
            }
        });
    }

    /**
     * asInterface returns null for a null binder, and the NullPointerException that follows is
     * reported as a get exception. Because the proxy returns null when a transaction fails, a
     * failed call is reported as a null OAID.
     */
    public void readOaidFromBinder(IBinder iBinder) {
        try {
            String oaid = IMsaIdInterface.Stub.asInterface(iBinder).getOaid();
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

    public MsaOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }
}
