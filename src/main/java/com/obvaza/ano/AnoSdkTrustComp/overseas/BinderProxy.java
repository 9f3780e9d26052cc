package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IntegrityServiceStub over a binder of another process.
 */
final class BinderProxy implements IntegrityServiceStub {

  /** The local interface when the binder is in this process, else a proxy; null for null. */
  static IInterface wrap(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface(DESCRIPTOR);
    return (local instanceof IntegrityServiceStub) ? local : new BinderProxy(binder);
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  @Override
  public final void requestIntegrityToken(Bundle request, IBinder callback) throws RemoteException {
    Parcel data = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCRIPTOR);
      data.writeBundle(request);
      data.writeStrongBinder(callback);
      remote.transact(TRANSACTION_requestIntegrityToken, data, null, IBinder.FLAG_ONEWAY);
    } finally {
      data.recycle();
    }
  }

  private BinderProxy(IBinder remote) {
    this.remote = remote;
  }

  private final IBinder remote;
}
