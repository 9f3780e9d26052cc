/*
 * Reads the OAID from Nubia's cn.nubia.identity provider with a single provider call on the
 * calling thread. The provider client is released as soon as the call returns. The reply bundle is
 * then checked in order: a missing bundle, then a non-zero code, then an empty id. Each failure is
 * reported to the getter before returning, and any exception is reported as a get exception.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

import compat.ContentProviderClientCompat;

public class NubiaOaidGetter extends BaseDeviceIdGetter {
    public NubiaOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }

    public void requestDeviceId() {
        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            // acquireContentProviderClient returns null when no provider serves this URI, and that
            // is reported as vendor not supported.
            ContentProviderClient client = this.context.getContentResolver().acquireContentProviderClient(uri);
            if (client == null) {
                LogUtil.debug("the device get id failed, uri get null.");
                this.getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
                return;
            }
            // Calls the provider method getOAID with no argument and no extras. The client is
            // released right after, before the reply is inspected.
            BaseBundle reply = client.call("getOAID", null, null);
            // From API 24 (N) the client is closed through the compat helper; on older releases
            // release() is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentProviderClientCompat.close(client);
            } else {
                client.release();
            }
            if (reply == null) {
                LogUtil.debug("get device id failed, bundle is null!.");
                this.getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
                return;
            }
            // A reply without a code gets the default of -1 and so counts as a failure, with the
            // provider's message logged.
            if (reply.getInt("code", -1) != 0) {
                LogUtil.debug("get device id failed, msg: " + reply.getString("message"));
                this.getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
                return;
            }
            String oaid = reply.getString("id");
            if (TextUtils.isEmpty(oaid)) {
                this.getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            } else {
                this.getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            }
        } catch (Exception e) {
            LogUtil.error("get device id exception.", e);
            this.getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }
}
