/*
 * Reads an id from the com.heytap.openid service. The service is used only when that package is
 * installed with a version code of at least 1. The getter binds with an explicit component and
 * action, and the resulting binder goes to readOaidFromBinder. There, getId is called with this
 * app's package name, the SHA-1 hex of its first signing certificate from getSignatureHash, and
 * the literal "OUID". An empty result is reported as a null OAID, and exceptions are reported as a
 * get exception.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

import java.security.MessageDigest;

public class OppoOaidGetter extends ServiceBindGetter {
    /**
     * Returns the lowercase hex SHA-1 of the first signing certificate, or null when signatures or
     * the digest are unavailable.
     */
    private String getSignatureHash() {
        Signature[] signatures;
        String packageName = this.context.getPackageName();
        String signatureHash = null;
        try {
            signatures = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception e) {
            e.printStackTrace();
            signatures = null;
        }
        // A missing or empty signature array skips hashing and leaves the result null.
        if (signatures != null && signatures.length > 0) {
            byte[] byteArray = signatures[0].toByteArray();
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(byteArray);
                byte[] digest = messageDigest.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // OR-ing with 256 forces three hex digits, and substring(1, 3) keeps the last
                    // two, so each byte becomes exactly two lowercase digits. For example, 0x0A
                    // becomes 0x10A, which is "10a", which becomes "0a", and 0xF3 becomes 0x1F3,
                    // which is "1f3", which becomes "f3".
                    sb.append(Integer.toHexString((b & 255) | 256).substring(1, 3));
                }
                signatureHash = sb.toString();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return signatureHash;
    }

    private void readOaidFromBinder(IBinder iBinder) {
        try {
            // The signature hash can be null when signatures or the digest were unavailable, and
            // it is passed to getId as is.
            String oaid = IHeytapOpenIdService.Stub.asInterface(iBinder).getId(this.context.getPackageName(), 
                    getSignatureHash(), "OUID");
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

    public OppoOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and the catch turns
     * that into false.
     */
    private boolean isServiceSupported() {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo("com.heytap.openid", 0);
            if (packageInfo == null) {
                return false;
            }
            // On API 28 and later, getLongVersionCode is used. Earlier releases only have the int
            // versionCode field.
            return (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode) >= 1;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Names both the component and the action, so the bind targets one specific service class in
     * com.heytap.openid.
     */
    private Intent buildIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
        return intent;
    }

    public void requestDeviceId() {
        if (!isServiceSupported()) {
            LogUtil.debug("This device is not support for getting oppo device id.");
            this.getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
        } else {
            bindOaidService(buildIntent(), new ServiceBinderCallback() {
                @Override
                public void onBinderObtained(IBinder iBinder) {
                    readOaidFromBinder(iBinder);
                }
            });
        }
    }
}
