package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback binder the OPPO game services call with their events: one key and one value.
 */
public abstract class CosaCallbackBase extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.oplus.cosa.gamemanagersdk.ICosaGameSdkCallback";
    static final int SYSTEM_CALL_BACK_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

    public CosaCallbackBase() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void systemCallBack(String key, String value);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == SYSTEM_CALL_BACK_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
            String key = data.readString();
            String value = data.readString();
            systemCallBack(key, value);
            reply.writeNoException();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
