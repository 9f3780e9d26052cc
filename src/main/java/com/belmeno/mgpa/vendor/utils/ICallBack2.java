/*
 * Declares a one-method Binder interface through which a remote process pushes key and value
 * strings into this app, with a Stub that unmarshals incoming transactions and calls
 * systemCallBack on the implementing object.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallBack2 extends IInterface {
    /**
     * 系统回调到游戏, vendor SSP回调这个接口。
     *
     * @param key   key
     * @param value value
     */
    void systemCallBack(String key, String value);

    abstract class Stub extends Binder implements ICallBack2 {
        private static final String DESCRIPTOR = "com.belmeno.mgpa.vendorsdk.v2_0.ICallBack";
        static final int SYSTEM_CALL_BACK_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case SYSTEM_CALL_BACK_TRANSACTION:
                    // Rejects a parcel whose interface token differs from DESCRIPTOR, then reads
                    // the key before the value, the order in which the sending side has to write
                    // them.
                    data.enforceInterface(DESCRIPTOR);
                    String type = data.readString();
                    String value = data.readString();
                    this.systemCallBack(type, value);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
