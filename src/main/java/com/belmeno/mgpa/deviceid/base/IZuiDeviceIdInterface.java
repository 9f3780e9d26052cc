/*
 * Declares the binder interface that ZuiOaidGetter uses to read an OAID string from the
 * com.zui.deviceidservice service, along with a forwarding proxy. Stub.asInterface returns the
 * binder's own local implementation when it matches the com.zui.deviceidservice.IDeviceidInterface
 * descriptor. In every other case it returns a Proxy. That Proxy's getOaid sends transaction code
 * 1 with no argument and returns the single string read from the reply.
 */
package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IZuiDeviceIdInterface extends IInterface {
    String getOaid();

    abstract class Stub extends Binder implements IZuiDeviceIdInterface {
        public static IZuiDeviceIdInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
            // A non-matching or absent local interface is treated as a remote service and wrapped.
            if (local == null || !(local instanceof IZuiDeviceIdInterface)) {
                return new Proxy(iBinder);
            }
            return (IZuiDeviceIdInterface) local;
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
                return transactForString(1, null);
            }

            /**
             * The interface token written first must match the service's descriptor for the call
             * to be accepted. Any Throwable from the transaction, from readException or from
             * readString produces null rather than propagating. The finally block frees both
             * parcels on the success and failure paths alike.
             */
            private String transactForString(int code, String arg) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    try {
                        data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                        if (arg != null) {
                            data.writeString(arg);
                        }
                        this.remote.transact(code, data, reply, 0);
                        reply.readException();
                        result = reply.readString();
                        return result;
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return result;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
