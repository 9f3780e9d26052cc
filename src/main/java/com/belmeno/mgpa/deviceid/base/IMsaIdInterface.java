/*
 * Declares a binder interface with one method that returns an OAID string, together with its
 * client-side proxy. Stub.asInterface returns the in-process implementation when the binder's
 * local interface for com.bun.lib.MsaIdInterface has this type. Otherwise it returns a Proxy that
 * sends getOaid as transaction code 3. MsaOaidGetter calls this on the binder it receives after
 * binding.
 */
package com.belmeno.mgpa.deviceid.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IMsaIdInterface extends IInterface {
    String getOaid();

    abstract class Stub extends Binder implements IMsaIdInterface {
        public static IMsaIdInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface("com.bun.lib.MsaIdInterface");
            // Both a null local interface and one of another type fall back to a remote Proxy, so
            // a non-null binder always produces a usable object.
            if (local == null || !(local instanceof IMsaIdInterface)) {
                return new Proxy(iBinder);
            }
            return (IMsaIdInterface) local;
        }

        public static final class Proxy implements IMsaIdInterface {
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
                return transactForString(3, null);
            }

            /**
             * Writes the descriptor token, plus the string argument when it is not null (getOaid
             * passes null), and reads one string from the reply. Any Throwable, including a remote
             * exception rethrown by readException, makes the method return null. The finally block
             * recycles both parcels on every path.
             */
            private String transactForString(int code, String arg) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    try {
                        data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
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
