package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder contract for the ZUI device-id service. The descriptor string must match the one the
 * service checks, or the call is rejected.
 */
public interface IZuiDeviceIdInterface extends IInterface {
    String getOaid();

    abstract class Stub extends Binder implements IZuiDeviceIdInterface {
        public static IZuiDeviceIdInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
            // A same-process implementation is used directly; otherwise calls cross the binder
            // through Proxy.
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof IZuiDeviceIdInterface)) {
                return new Proxy(iBinder);
            }
            return (IZuiDeviceIdInterface) iInterfaceQueryLocalInterface;
        }

        public static final class Proxy implements IZuiDeviceIdInterface {
            private IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getOaid() {
                // Transaction code 1 returns the OAID as a string.
                return transactForString(1, null);
            }

            /**
             * Writes the interface token and the optional argument, then reads one string reply.
             * Any failure, including a remote exception rethrown by readException, is printed and
             * yields null. Both parcels are recycled on every path.
             */
            private String transactForString(int i, String str) {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                String string = null;
                try {
                    try {
                        parcelObtain.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                        // A null argument writes nothing, so the service receives only the token.
                        if (str != null) {
                            parcelObtain.writeString(str);
                        }
                        this.remote.transact(i, parcelObtain, parcelObtain2, 0);
                        parcelObtain2.readException();
                        string = parcelObtain2.readString();
                        return string;
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return string;
                    }
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
        }
    }
}
