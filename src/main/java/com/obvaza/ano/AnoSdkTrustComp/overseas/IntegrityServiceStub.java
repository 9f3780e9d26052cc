package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The integrity service's binder interface. The request is a Bundle (see
 * IntegrityClient.buildRequest); the service answers on the callback binder (see TokenCallback).
 */
interface IntegrityServiceStub extends IInterface {

  String DESCRIPTOR = "com.obvaza.ano.AnoSdkTrustComp.overseas.IIntegrityService";

  int TRANSACTION_requestIntegrityToken = IBinder.FIRST_CALL_TRANSACTION;

  void requestIntegrityToken(Bundle request, IBinder callback) throws RemoteException;
}
