package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Receives the service's answer: a Bundle with "token", or a non-zero "error" code. The service
 * is unbound once the answer is in.
 */
final class TokenCallback extends Binder {

  static final String DESCRIPTOR = "com.obvaza.ano.AnoSdkTrustComp.overseas.IIntegrityServiceCallback";
  static final int TRANSACTION_onRequestIntegrityToken = FIRST_CALL_TRANSACTION;

  @Override
  protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code == TRANSACTION_onRequestIntegrityToken) {
      data.enforceInterface(DESCRIPTOR);
      onRequestIntegrityToken(data.readBundle(getClass().getClassLoader()));
      return true;
    }
    return super.onTransact(code, data, reply, flags);
  }

  final void onRequestIntegrityToken(Bundle result) {
    IntegrityClient.getLogger(client).info("onRequestIntegrityToken");
    client.serviceProvider.unbind();
    int error = result.getInt("error", 0);
    if (error != 0) {
      source.trySetException(new IntegrityException(error, null));
    } else {
      source.trySetResult(result.getString("token"));
    }
  }

  TokenCallback(IntegrityClient client, TaskCompletionSource source) {
    this.client = client;
    this.source = source;
  }

  final IntegrityClient client;
  final TaskCompletionSource source;
}
