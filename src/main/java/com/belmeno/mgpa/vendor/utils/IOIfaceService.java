package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract of OPPO's "oiface" system service. Stub is its local base and Stub.Proxy the
 * client of the system one.
 */
public interface IOIfaceService extends IInterface {
    String DESCRIPTOR = "com.oppo.oiface.IOIfaceService";

    void registerCallback(CosaCallbackBase callback) throws RemoteException;

    String checkCurrentPackage() throws RemoteException;

    String getVersion() throws RemoteException;

    String getSystemData(String value) throws RemoteException;

    void updateGameInfo(String value) throws RemoteException;

    abstract class Stub extends Binder implements IOIfaceService {
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_CHECK_CURRENT_PACKAGE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_GET_VERSION = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_GET_SYSTEM_DATA = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_UPDATE_GAME_INFO = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IOIfaceService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token and the arguments in order (String or binder), then reads the reply
             * past its exception header; the reply is the caller's to read and recycle.
             */
            private Parcel transact(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof IInterface) {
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
            public void registerCallback(CosaCallbackBase callback) throws RemoteException {
                transact(TRANSACTION_REGISTER_CALLBACK, callback).recycle();
            }

            @Override
            public String checkCurrentPackage() throws RemoteException {
                return transactForString(TRANSACTION_CHECK_CURRENT_PACKAGE);
            }

            @Override
            public String getVersion() throws RemoteException {
                return transactForString(TRANSACTION_GET_VERSION);
            }

            @Override
            public String getSystemData(String value) throws RemoteException {
                return transactForString(TRANSACTION_GET_SYSTEM_DATA, value);
            }

            @Override
            public void updateGameInfo(String value) throws RemoteException {
                transact(TRANSACTION_UPDATE_GAME_INFO, value).recycle();
            }
        }
    }
}
