/*
 * Binds to a vendor service through an Intent and hands the resulting Binder to a caller-supplied
 * callback, which reads the id from it. A failed bind or a bind exception is reported straight to
 * the IDeviceIDGetter with a result code and a null id. The active connection is kept in one field
 * so that unbindOaidService can release it, either right after the callback or later by the
 * callback's owner.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

/**
 * 通过绑定厂商服务获取oaid，连接成功后将Binder交给回调处理<br/>
 */
class ServiceBindGetter extends BaseDeviceIdGetter {

    /**
     * Connection from the most recent bind, read and cleared by unbindOaidService.
     */
    private ServiceConnection boundConn;

    public ServiceBindGetter(Context mContext, IDeviceIDGetter getter) {
        super(mContext, getter);
    }

    public void bindOaidService(Intent intent, final ServiceBinderCallback callback) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.debug("the service has been connected.");
                // The connection is unbound once the callback has used the Binder, unless the
                // callback reads the id later and unbinds itself.
                try {
                    callback.onBinderObtained(service);
                } finally {
                    if (callback.unbindWhenDone()) {
                        unbindOaidService();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.debug("this service has been disconnected.");
            }
        };
        try {
            // Stored before bindService is called so that onServiceConnected finds it when it
            // unbinds.
            boundConn = conn;
            boolean isBindSuccess = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            if (isBindSuccess) {
                LogUtil.print("bind vendor service success!");
            } else {
                LogUtil.debug("bind vendor service failed! maybe this device is not support to get device id.");
                // Success is not reported from this method; only a failed bind or an exception
                // ends the request here.
                getter.onComplete(DeviceIDResult.OAID_SERVICE_BIND_FAILED, null);
            }
        } catch (Throwable e) {
            LogUtil.error("bind oaid service exception!", e);
            getter.onComplete(DeviceIDResult.OAID_SERVICE_BIND_EXCEPTION, null);
        }
    }

    protected void unbindOaidService() {
        // The field is cleared before unbinding, so a second call finds null and does nothing, and
        // any exception from unbindService is only logged.
        ServiceConnection conn = boundConn;
        boundConn = null;
        if (conn != null) {
            try {
                context.unbindService(conn);
            } catch (Throwable e) {
                LogUtil.error("unbind oaid service exception!", e);
            }
        }
    }

    public interface ServiceBinderCallback {
        void onBinderObtained(IBinder iBinder);

        /**
         * Callbacks that keep using the Binder after onBinderObtained returns override this to
         * return false and must release the connection themselves.
         */
        default boolean unbindWhenDone() {
            return true;
        }
    }
}
