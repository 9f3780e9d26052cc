package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Sends token requests to the integrity service through the connection manager.
 */
final class IntegrityClient {

  static final String SERVICE_PACKAGE = "com.obvaza.ano";
  static final String SERVICE_ACTION = "com.obvaza.ano.AnoSdkTrustComp.overseas.BIND_INTEGRITY_SERVICE";

  final Task<String> requestIntegrityToken(IntegrityRequest request) {
    logger.info("requestIntegrityToken(%s)", request);
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    serviceProvider.execute(source, new RequestIntegrityTokenTask(this, source, request.nonce, request.cloudProjectNumber, source, request));
    return source.getTask();
  }

  static Bundle buildRequest(IntegrityClient client, byte[] nonce, Long cloudProjectNumber) {
    Bundle bundle = new Bundle();
    bundle.putString("package.name", client.packageName);
    bundle.putByteArray("nonce", nonce);
    if (cloudProjectNumber != null) {
      bundle.putLong("cloud.prj", cloudProjectNumber);
    }
    return bundle;
  }

  static Logger getLogger(IntegrityClient client) {
    return client.logger;
  }

  IntegrityClient(Context context, Handler handler) {
    this.packageName = context.getPackageName();
    this.serviceProvider = new ConnectionManager(context, handler, logger,
        new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE));
  }

  private final Logger logger = new Logger("IntegrityService");
  private final String packageName;
  final ConnectionManager serviceProvider;
}
