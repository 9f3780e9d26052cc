/*
 * Binder interface through which clients switch multimedia enhancement on or off, query its state
 * and register status callbacks. Stub checks the interface token, calls the matching abstract
 * method and writes any result. The add and remove calls read a callback binder and wrap it with
 * INEXTVISIONControllerCallback.Stub.asInterface, so a remote caller's callback becomes a Proxy
 * and a same-process caller gets its own object back.
 */
package com.ralsalia.iris;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INEXTVISIONController extends IInterface {

    public static abstract class Stub extends Binder implements INEXTVISIONController {

        private static final String DESCRIPTOR = "com.ralsalia.iris.INEXTVISIONController";

        /**
         * Package-private codes, FIRST_CALL_TRANSACTION plus 0 to 5. Callers must use the same
         * values in their transact calls.
         */
        static final int TRANSACTION_controlMultimediaEnhancement = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isMultimediaEnhancementOpen = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addNexvisionStatusListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_removeStatusListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isNxtvisionEnable = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_noticeUserOnFirstViewFullScreenImage = (IBinder.FIRST_CALL_TRANSACTION + 5);

        @Override
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Lets queryLocalInterface with DESCRIPTOR find this object for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_controlMultimediaEnhancement: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int means on. The int result is written after the no-exception
                    // marker.
                    int result = controlMultimediaEnhancement(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isMultimediaEnhancementOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isMultimediaEnhancementOpen();
                    reply.writeNoException();
                    // The boolean goes back as 1 or 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The add and remove cases write nothing to the reply, not even the no-exception
                // marker, so a caller gets an empty reply.
                case TRANSACTION_addNexvisionStatusListener:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder becomes a null callback, and that null is passed on to the
                    // implementation.
                    addNexvisionStatusListener(INEXTVISIONControllerCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_removeStatusListener:
                    data.enforceInterface(DESCRIPTOR);
                    removeStatusListener(INEXTVISIONControllerCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_isNxtvisionEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    // The enable state is returned as an int rather than a boolean and is written
                    // unchanged.
                    int result = isNxtvisionEnable();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_noticeUserOnFirstViewFullScreenImage: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = noticeUserOnFirstViewFullScreenImage();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

    }

    /**
     * Returns an int status for the on or off request. Its meaning is defined by the
     * implementation.
     */
    int controlMultimediaEnhancement(boolean on) throws RemoteException;

    boolean isMultimediaEnhancementOpen() throws RemoteException;

    /**
     * Registration and removal receive the wrapped callback. For a remote client, each call
     * produces a new Proxy around the same binder, so removal has to match by binder rather than
     * by object.
     */
    void addNexvisionStatusListener(INEXTVISIONControllerCallback callback) throws RemoteException;

    void removeStatusListener(INEXTVISIONControllerCallback callback) throws RemoteException;

    int isNxtvisionEnable() throws RemoteException;

    boolean noticeUserOnFirstViewFullScreenImage() throws RemoteException;
}
