/*
 * Binder interface the controller uses to notify clients about changes in enhancement status and
 * enable state. Stub receives incoming notifications and dispatches them to the two abstract
 * methods. asInterface returns either the local object or a Proxy. The Proxy sends each
 * notification as a one-way transaction with no reply. When transact returns false, it falls back
 * to the static default implementation if one is set.
 */
package com.ralsalia.iris;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INEXTVISIONControllerCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements INEXTVISIONControllerCallback {
        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface finds it locally in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Both notifications are one-way, so nothing is written to the reply. The flag
                // travels as an int, where nonzero means true.
                case TRANSACTION_onMultimediaEnhancementStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    onMultimediaEnhancementStatusChange(data.readInt() != 0);
                    return true;
                case TRANSACTION_onNxtvisionEnableStateChange:
                    data.enforceInterface(DESCRIPTOR);
                    onNxtvisionEnableStateChange(data.readInt() != 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and implements the interface, and otherwise wraps the binder in a new
         * Proxy.
         */
        public static INEXTVISIONControllerCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof INEXTVISIONControllerCallback))) {
                return ((INEXTVISIONControllerCallback)iin);
            }
            return new Proxy(obj);
        }
        /**
         * Returns whatever is in Proxy.sDefaultImpl, which stays null until something assigns it.
         */
        public static INEXTVISIONControllerCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static final String DESCRIPTOR = "com.ralsalia.iris.INEXTVISIONControllerCallback";
        private static class Proxy implements INEXTVISIONControllerCallback {
            /**
             * The remote binder that every call is sent through, also returned by asBinder.
             */
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            public void onMultimediaEnhancementStatusChange(boolean open) throws RemoteException {
                // Each Parcel comes from the pool and is recycled in finally, even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((open)?(1):(0)));
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so
                    // exceptions thrown there never come back to this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMultimediaEnhancementStatusChange, _data, null, IBinder.FLAG_ONEWAY);
                    // The default implementation is used only when transact reports false and one
                    // has been set. Otherwise the notification is dropped.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMultimediaEnhancementStatusChange(open);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            public void onNxtvisionEnableStateChange(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    // Same one-way send as above, with the enable flag as 1 or 0.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onNxtvisionEnableStateChange, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNxtvisionEnableStateChange(enable);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static INEXTVISIONControllerCallback sDefaultImpl;
        }
        /**
         * Proxy and Stub use these same constants, which keeps the sending and receiving codes in
         * step.
         */
        static final int TRANSACTION_onMultimediaEnhancementStatusChange = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onNxtvisionEnableStateChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
    public void onMultimediaEnhancementStatusChange(boolean open) throws RemoteException;
    public void onNxtvisionEnableStateChange(boolean enable) throws RemoteException;
}
