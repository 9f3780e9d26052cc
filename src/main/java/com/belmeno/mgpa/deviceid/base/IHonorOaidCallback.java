package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback binder the Honor OAID service answers on; event 0 carries the id in its bundle
 * under "oa_id_flag".
 */
public interface IHonorOaidCallback extends IInterface {
    void basicTypes(int i, long j, boolean z, float f, double d, String str) throws RemoteException;

    void onEvent(int code, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IHonorOaidCallback {
        static final String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDCallBack";
        static final int TRANSACTION_BASIC_TYPES = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_ON_EVENT = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_BASIC_TYPES:
                    data.enforceInterface(DESCRIPTOR);
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ON_EVENT:
                    data.enforceInterface(DESCRIPTOR);
                    int event = data.readInt();
                    // A leading 0 stands for a null bundle.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    onEvent(event, bundle);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
