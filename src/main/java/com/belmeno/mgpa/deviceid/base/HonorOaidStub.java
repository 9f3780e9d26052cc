/*
 * Holds the client side of the Honor OAID binder call that HonorOaidGetter uses. asInterface
 * reuses a local Proxy when the binder already yields one, and otherwise wraps the binder in a new
 * Proxy. Proxy.requestOaid sends a callback binder as transaction code 2. The reply parcel is
 * checked only for an exception, because the OAID comes back through the callback.
 */
package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class HonorOaidStub extends Binder implements IInterface {
    public static Proxy asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface local = iBinder.queryLocalInterface("com.hihonor.cloudservice.oaid.IOAIDService");
        return local instanceof Proxy ? (Proxy) local : new Proxy(iBinder);
    }

    public static class Proxy implements IInterface {
        public IBinder remote;

        public Proxy(IBinder iBinder) {
            this.remote = iBinder;
        }

        public void requestOaid(IHonorOaidCallback.Stub callback) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.hihonor.cloudservice.oaid.IOAIDService");
                // The callback is written as a strong binder so that the service can call its
                // onEvent in this process.
                data.writeStrongBinder(callback);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                data.recycle();
                reply.recycle();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }
    }
}
