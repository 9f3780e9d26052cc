/*
 * Defines a Binder interface with a single one-way callback, onStateChanged(int), together with
 * the pieces to use it across processes. A receiver extends Stub and implements onStateChanged;
 * Stub.onTransact checks the interface token and unpacks the int. A sender gets an IDPPListener
 * from asInterface, which returns the local object when the binder lives in the same process.
 * Otherwise it returns a Proxy that writes the token and the int into a Parcel and sends it
 * without waiting for a reply. Default is a no-op implementation whose asBinder returns null.
 */
package com.mediatek.powerhalmgr;

/** @hide */
public interface IDPPListener extends android.os.IInterface
{
  /** Default implementation for IDPPListener. */
  public static class Default implements com.mediatek.powerhalmgr.IDPPListener
  {
    @Override public void onStateChanged(int state) {}
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.mediatek.powerhalmgr.IDPPListener
  {
    private static final java.lang.String DESCRIPTOR = "com.mediatek.powerhalmgr.IDPPListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.mediatek.powerhalmgr.IDPPListener interface,
     * generating a proxy if needed.
     */
    public static com.mediatek.powerhalmgr.IDPPListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds the object only when it was attached in this process under the
      // same descriptor, which avoids a Parcel round trip.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.mediatek.powerhalmgr.IDPPListener))) {
        return ((com.mediatek.powerhalmgr.IDPPListener)iin);
      }
      return new com.mediatek.powerhalmgr.IDPPListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /** @hide */
    public static com.mediatek.powerhalmgr.IDPPListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
    /** @hide */
    public static boolean setDefaultImpl(com.mediatek.powerhalmgr.IDPPListener impl) {
      // The default implementation can only be set once.
      if (Stub.Proxy.sDefaultImpl != null) {
        return false;
      }
      // A null impl is rejected, and an already-set default cannot be replaced, so the first
      // non-null call wins.
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
            return true;
          }
      return false;
    }
    static final int TRANSACTION_onStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers descriptor queries so callers can check which interface this binder
          // implements.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onStateChanged:
        {
          // Rejects calls whose Parcel was written for a different interface descriptor.
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          this.onStateChanged(_arg0);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.mediatek.powerhalmgr.IDPPListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onStateChanged(int state) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(state);
          // FLAG_ONEWAY sends without waiting, so reply is null. If transact reports failure, the
          // call goes to the default implementation when one is set.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onStateChanged(state);
            return;
          }
        }
        finally {
          // The Parcel comes from a pool and is returned here on every path, including the early
          // return after the default implementation.
          _data.recycle();
        }
      }
      public static com.mediatek.powerhalmgr.IDPPListener sDefaultImpl;
    }
  }
  public void onStateChanged(int state) throws android.os.RemoteException;
}
