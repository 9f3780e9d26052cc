/*
 * Sends one integrity token request to the bound service, giving a TokenCallback the client and
 * taskSource so the answer completes that source later. A RemoteException during the call is
 * logged and fails taskSource with code -100. A bind failure is rewrapped with code -9 before it
 * reaches ApiTask's fail, and any other failure passes through unchanged.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestIntegrityTokenTask extends ApiTask {

  @Override
  protected final void execute() {
    try {
      ((IntegrityServiceStub) client.serviceProvider.get()).requestIntegrityToken(IntegrityClient.buildRequest(client, nonce, cloudProjectNumber), new TokenCallback(client, taskSource));
    } catch (RemoteException e) {
      IntegrityClient.getLogger(client).logError(e, "requestIntegrityToken(%s)", request);
      // trySetException does nothing if the source has already completed, so a late error cannot
      // overwrite a result.
      taskSource.trySetException(new IntegrityException(-100, e));
    }
  }

  @Override
  public final void fail(Exception e) {
    if (e instanceof BindFailedException) {
      super.fail(new IntegrityException(-9, e));
    }
    else {
      super.fail(e);
    }
  }

  RequestIntegrityTokenTask(IntegrityClient client, TaskCompletionSource source, byte[] nonce, Long cloudProjectNumber, TaskCompletionSource taskSource, IntegrityRequest request) {
    super(source);
    this.client = client;
    this.nonce = nonce;
    this.cloudProjectNumber = cloudProjectNumber;
    this.taskSource = taskSource;
    this.request = request;
  }

  final IntegrityClient client;
  final byte[] nonce;
  final Long cloudProjectNumber;
  final TaskCompletionSource taskSource;
  final IntegrityRequest request;
}
