/*
 * Declares the iris enhancement control calls, plus a Binder Stub that unpacks each incoming
 * transaction, calls the matching method and writes the result into the reply. Each call code is
 * FIRST_CALL_TRANSACTION plus a fixed offset. The caller must write DESCRIPTOR as the interface
 * token first, because enforceInterface checks it before any argument is read. Booleans travel as
 * ints: 1 for true and 0 for false on the way out, and any nonzero value counts as true on the way
 * in. Void calls reply with only the no-exception marker. Codes that match no case go to
 * Binder.onTransact.
 */
package com.ralsalia.iris;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIrisControlService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements
            IIrisControlService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // attachInterface makes queryLocalInterface(DESCRIPTOR) return this object, so a
            // caller in the same process can use it without parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with DESCRIPTOR, with no interface
                    // check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                // openIris and closeIris take no arguments and reply with only the no-exception
                // marker.
                case TRANSACTION_openIris:
                    data.enforceInterface(DESCRIPTOR);
                    openIris();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeIris:
                    data.enforceInterface(DESCRIPTOR);
                    closeIris();
                    reply.writeNoException();
                    return true;
                // The block scope lets each case declare its own result variable.
                case TRANSACTION_isIrisOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isIrisOpen();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateSdrToHdrOnSwDecodeStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads exactly one string, which may be null, and passes it through
                    // unchanged.
                    updateSdrToHdrOnSwDecodeStatus(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_calibrationTest:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is read as true, so 2 opens the same as 1.
                    calibrationTest(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_calibrationTestV1:
                    data.enforceInterface(DESCRIPTOR);
                    // The mode int is passed on as sent, with no range check.
                    calibrationTestV1(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isVivid: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isVivid();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCurrentMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // getCurrentMode, openIrisReslut and closeIrisReslut each write their int
                    // result after the no-exception marker, and the caller must read it in that
                    // order.
                    int result = getCurrentMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_openIrisReslut: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = openIrisReslut();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_closeIrisReslut: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = closeIrisReslut();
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
            // Codes that match no case fall through to Binder.onTransact, which answers false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Callers must send exactly this token, so changing it rejects every existing caller.
         */
        private static final String DESCRIPTOR = "com.ralsalia.iris.IIrisControlService";

        /**
         * The offsets, not the order of the methods declared below, fix each code. A caller must
         * use the same values, and renumbering one breaks that call on the wire.
         */
        private static final int TRANSACTION_openIris = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_closeIris = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_isIrisOpen = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_updateSdrToHdrOnSwDecodeStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_calibrationTest = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_calibrationTestV1 = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_isVivid = (IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final int TRANSACTION_getCurrentMode = (IBinder.FIRST_CALL_TRANSACTION + 7);
        private static final int TRANSACTION_openIrisReslut = (IBinder.FIRST_CALL_TRANSACTION + 8);
        private static final int TRANSACTION_closeIrisReslut = (IBinder.FIRST_CALL_TRANSACTION + 9);
        private static final int TRANSACTION_noticeUserOnFirstViewFullScreenImage = (IBinder.FIRST_CALL_TRANSACTION + 10);

    }

    /**
     * Implemented by the service. For a remote call, the Stub invokes these on a binder thread.
     */
    public void openIris() throws RemoteException;

    public void closeIris() throws RemoteException;

    public boolean isIrisOpen() throws RemoteException;

    /**
     * The int returned by openIrisReslut and closeIrisReslut is sent to the caller unchanged.
     */
    public int openIrisReslut() throws RemoteException;

    public int closeIrisReslut() throws RemoteException;

    public void calibrationTest(boolean open) throws RemoteException;

    public void calibrationTestV1(final int mode) throws RemoteException;

    public void updateSdrToHdrOnSwDecodeStatus(final String result)
            throws RemoteException;

    public boolean noticeUserOnFirstViewFullScreenImage()
            throws RemoteException;

    public boolean isVivid() throws RemoteException;

    public int getCurrentMode() throws RemoteException;

}
