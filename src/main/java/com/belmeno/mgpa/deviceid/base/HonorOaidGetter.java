/*
 * Looks up this device's OAID on Honor devices from up to three sources and reports the outcome to
 * the getter passed to the constructor. readOaidFromSettings runs first and writes the oaid field.
 * When that field is empty and the com.hihonor.id package has a service for the HnOaIdService
 * action, the getter binds to that service. It then sends a callback binder through HonorOaidStub
 * on a new thread, and the callback's onEvent unbinds and reports. When neither source is
 * available, the request goes to FileOps with the same context and getter.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

import java.util.List;

public class HonorOaidGetter extends ServiceBindGetter {
    /**
     * Starts empty and is overwritten on each readOaidFromSettings call, even with null when both
     * settings lookups return nothing. onEvent also writes it on success.
     */
    private String oaid = "";

    /**
     * A null proxy only comes from a null binder. In that case the service is unbound and a bind
     * exception is reported. Otherwise nothing is returned here, because the result arrives later
     * in the callback's onEvent.
     */
    private void requestOaidFromService(IBinder iBinder) {
        try {
            HonorOaidStub.Proxy proxy = HonorOaidStub.asInterface(iBinder);
            if (proxy == null) {
                unbindOaidService();
                this.getter.onComplete(DeviceIDResult.OAID_SERVICE_BIND_EXCEPTION, null);
            } else {
                proxy.requestOaid(new IHonorOaidCallback.Stub() {

                    @Override
                    public void basicTypes(int i, long j, boolean z, float f, double d, String str) {
                    }

                    @Override
                    public void onEvent(int event, Bundle bundle) {
                        // Only event 0 carries the OAID. Any other event code returns at once,
                        // without unbinding and without reporting anything.
                        if (event != 0) {
                            return;
                        }
                        // Unbinding before the bundle is read releases the connection whether the
                        // read succeeds, comes back empty or throws.
                        unbindOaidService();
                        try {
                            // A null bundle makes this call throw, and the catch below reports
                            // that as a bind exception.
                            String oaid = bundle.getString("oa_id_flag");
                            if (!TextUtils.isEmpty(oaid)) {
                                // Qualified with the outer class because the local variable of the
                                // same name hides the field.
                                HonorOaidGetter.this.oaid = oaid;
                                LogUtil.debug(" get device token success from honor service.");
                                HonorOaidGetter.this.getter.onComplete(DeviceIDResult.SUCCESS, oaid);
                                return;
                            }
                            HonorOaidGetter.this.getter.onComplete(DeviceIDResult.OAID_GET_NULL,
                                    null);
                        } catch (Exception unused) {
                            HonorOaidGetter.this.getter.onComplete(
                                    DeviceIDResult.OAID_SERVICE_BIND_EXCEPTION, null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failure while building the proxy or sending the request unbinds the service and
            // prints the exception.
            unbindOaidService();
            e.printStackTrace();
        }
    }

    /**
     * Checks four things in order: a context, a package manager, the com.hihonor.id package, and
     * at least one service in that package that answers the HnOaIdService action. getPackageInfo
     * throws NameNotFoundException for a missing package, and the catch turns that into false.
     */
    private boolean isHonorServiceAvailable() {
        Context context = this.context;
        if (context == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            if (packageManager.getPackageInfo("com.hihonor.id", 0) == null) {
                return false;
            }
            Intent intent = new Intent("com.hihonor.id.HnOaIdService");
            intent.setPackage("com.hihonor.id");
            List<ResolveInfo> listQueryIntentServices = 
                    packageManager.queryIntentServices(intent, 0);
            if (listQueryIntentServices != null && !listQueryIntentServices.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtil.error(" [isSupport]: ", e);
            return false;
        }
    }

    public HonorOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }

    /**
     * Settings.Secure is read only when the Settings.Global value is null or empty. If a Throwable
     * is raised, the value read so far is kept (for example "" when the first lookup throws), and
     * the field is replaced with it in every case.
     */
    private void readOaidFromSettings() {
        String oaid = "";
        try {
            // the limit state is read but its value is not used
            Settings.Global.getString(this.context.getContentResolver(), "oa_id_limit_state");
            oaid = Settings.Global.getString(this.context.getContentResolver(), "oaid");
            if (TextUtils.isEmpty(oaid)) {
                Settings.Secure.getString(this.context.getContentResolver(), "oa_id_limit_state");
                oaid = Settings.Secure.getString(this.context.getContentResolver(), "oaid");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        this.oaid = oaid;
    }

    public void requestDeviceId() {
        // The settings are checked first because they need no binding. A non-empty value ends the
        // request with no service call.
        readOaidFromSettings();
        if (!TextUtils.isEmpty(this.oaid)) {
            LogUtil.debug(" get device token success from honor provider.");
            this.getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            return;
        }
        if (isHonorServiceAvailable()) {
            Intent intent = new Intent();
            intent.setAction("com.hihonor.id.HnOaIdService");
            intent.setPackage("com.hihonor.id");
            bindOaidService(intent, new ServiceBinderCallback() {
                @Override
                public void onBinderObtained(final IBinder iBinder) {
                    // The proxy's transact call is synchronous. A new thread keeps it off
                    // whichever thread delivered the binder.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HonorOaidGetter.this.requestOaidFromService(iBinder);
                        }
                    }).start();
                }

                @Override
                public boolean unbindWhenDone() {
                    // Returns false. Unbinding for this getter happens in requestOaidFromService's
                    // failure paths and in onEvent.
                    return false;
                }
            });
        } else {
            // No settings value and no Honor service, so the same context and getter are handed to
            // FileOps.
            new FileOps(this.context, this.getter).requestDeviceId();
        }
    }
}
