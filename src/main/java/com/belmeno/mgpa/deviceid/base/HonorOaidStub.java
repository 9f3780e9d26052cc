package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Client for the Honor OAID service; only the Proxy side is used.
 */
public abstract class HonorOaidStub extends Binder implements IInterface {
    public static Proxy asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.hihonor.cloudservice.oaid.IOAIDService");
        // A local object of the Proxy type is reused; anything else is wrapped in a new Proxy
        // around the raw binder.
        return iInterfaceQueryLocalInterface instanceof Proxy ? (Proxy) iInterfaceQueryLocalInterface : new Proxy(iBinder);
    }

    public static class Proxy implements IInterface {
        public IBinder remote;

        public Proxy(IBinder iBinder) {
            this.remote = iBinder;
        }

        /**
         * Sends transaction code 2 carrying the callback binder. The id does not come back in the
         * reply; it arrives later through the callback's onEvent.
         */
        public void requestOaid(IHonorOaidCallback.Stub callback) {
            Parcel parcelObtain = Parcel.obtain();
            Parcel parcelObtain2 = Parcel.obtain();
            try {
                // The interface token must be written first so the service can check the
                // descriptor before reading the callback.
                parcelObtain.writeInterfaceToken("com.hihonor.cloudservice.oaid.IOAIDService");
                parcelObtain.writeStrongBinder(callback);
                this.remote.transact(2, parcelObtain, parcelObtain2, 0);
                parcelObtain2.readException();
                parcelObtain.recycle();
                parcelObtain2.recycle();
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
