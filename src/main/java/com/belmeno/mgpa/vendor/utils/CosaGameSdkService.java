package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the COSA game SDK service (com.oplus.cosa). AudioApi is its local base and
 * AudioApi.Proxy the client of a remote one.
 */
public interface CosaGameSdkService extends IInterface {
    String DESCRIPTOR = "com.oplus.cosa.gamemanagersdk.ICosaGameSdkService";

    String getVersion() throws RemoteException;

    String getCurrentPackage() throws RemoteException;

    String getSystemData(String value) throws RemoteException;

    void updateGameInfo(String value) throws RemoteException;

    void refreshCallback() throws RemoteException;

    boolean registerCallback(CosaCallbackBase callback) throws RemoteException;

    abstract class AudioApi extends Binder implements CosaGameSdkService {
        static final int TRANSACTION_GET_VERSION = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_GET_CURRENT_PACKAGE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_GET_SYSTEM_DATA = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_UPDATE_GAME_INFO = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_REFRESH_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 5;

        public AudioApi() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements CosaGameSdkService {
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
            public String getVersion() throws RemoteException {
                return transactForString(TRANSACTION_GET_VERSION);
            }

            @Override
            public String getCurrentPackage() throws RemoteException {
                return transactForString(TRANSACTION_GET_CURRENT_PACKAGE);
            }

            @Override
            public String getSystemData(String value) throws RemoteException {
                return transactForString(TRANSACTION_GET_SYSTEM_DATA, value);
            }

            @Override
            public void updateGameInfo(String value) throws RemoteException {
                transact(TRANSACTION_UPDATE_GAME_INFO, value).recycle();
            }

            @Override
            public void refreshCallback() throws RemoteException {
                transact(TRANSACTION_REFRESH_CALLBACK).recycle();
            }

            @Override
            public boolean registerCallback(CosaCallbackBase callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_REGISTER_CALLBACK, callback);
                boolean registered = reply.readInt() != 0;
                reply.recycle();
                return registered;
            }
        }
    }
}
