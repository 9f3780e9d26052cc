package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of a vendor's standard game service, the one BinderConnection binds. Support
 * state 0 is supported, 1 failed authentication, -1 not supported. Stub is its local base and
 * Stub.Proxy the client of a remote one.
 */
public interface StandardBinderService extends IInterface {
    String DESCRIPTOR = "com.belmeno.mgpa.vendorsdk.v2_0.IStandardBinderService";

    int getSupportState() throws RemoteException;

    String getSupportStrategy() throws RemoteException;

    String getSystemData(int key, String value) throws RemoteException;

    void updateGameInfo(String json) throws RemoteException;

    void registerCallback(ICallBack2 callback) throws RemoteException;

    abstract class Stub extends Binder implements StandardBinderService {
        static final int TRANSACTION_GET_SUPPORT_STATE = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_GET_SUPPORT_STRATEGY = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_GET_SYSTEM_DATA = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_UPDATE_GAME_INFO = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service lives in this process, else a Proxy; null for null.
         */
        public static StandardBinderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof StandardBinderService ? (StandardBinderService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements StandardBinderService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token and the arguments in order (Integer, String or binder), then reads
             * the reply past its exception header; the reply is the caller's to read and recycle.
             */
            private Parcel transact(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof IInterface) {
                            data.writeStrongBinder(((IInterface) arg).asBinder());
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private String transactForString(int code, Object... args) throws RemoteException {
                Parcel reply = transact(code, args);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public int getSupportState() throws RemoteException {
                Parcel reply = transact(TRANSACTION_GET_SUPPORT_STATE);
                int state = reply.readInt();
                reply.recycle();
                return state;
            }

            @Override
            public String getSupportStrategy() throws RemoteException {
                return transactForString(TRANSACTION_GET_SUPPORT_STRATEGY);
            }

            @Override
            public String getSystemData(int key, String value) throws RemoteException {
                return transactForString(TRANSACTION_GET_SYSTEM_DATA, key, value);
            }

            @Override
            public void updateGameInfo(String json) throws RemoteException {
                transact(TRANSACTION_UPDATE_GAME_INFO, json).recycle();
            }

            @Override
            public void registerCallback(ICallBack2 callback) throws RemoteException {
                transact(TRANSACTION_REGISTER_CALLBACK, callback).recycle();
            }
        }
    }
}
