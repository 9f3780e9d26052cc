package com.fenvitix.webview;

/**
 * Binder interface through which the web view's process writes log lines into the main process.
 */
public interface WebViewAIDL extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.fenvitix.webview.WebViewAIDL
  {
    private static final java.lang.String DESCRIPTOR = "com.fenvitix.webview.WebViewAIDL";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.fenvitix.webview.WebViewAIDL interface,
     * generating a proxy if needed.
     */
    public static com.fenvitix.webview.WebViewAIDL asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.fenvitix.webview.WebViewAIDL))) {
        return ((com.fenvitix.webview.WebViewAIDL)iin);
      }
      return new com.fenvitix.webview.WebViewAIDL.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    static final int TRANSACTION_writeLog = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_writeLog:
        {
          data.enforceInterface(DESCRIPTOR);
          int _arg0 = data.readInt();
          java.lang.String _arg1 = data.readString();
          this.writeLog(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.fenvitix.webview.WebViewAIDL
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
      @Override public void writeLog(int level, java.lang.String msg) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(level);
          _data.writeString(msg);
          mRemote.transact(Stub.TRANSACTION_writeLog, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
  public void writeLog(int level, java.lang.String msg) throws android.os.RemoteException;
}
