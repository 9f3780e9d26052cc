package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;

import com.google.android.gms.tasks.Task;

/**
 * Entry point: requests integrity tokens from the integrity service. The task completes with the
 * token, or fails with an IntegrityException.
 */
public final class IntegrityService {

  public static IntegrityService create(Context context) {
    return new IntegrityClientComponent(context, new ModuleParams()).getService();
  }

  public final Task<String> requestIntegrityToken(IntegrityRequest request) {
    return client.requestIntegrityToken(request);
  }

  IntegrityService(IntegrityClient client) {
    this.client = client;
  }

  private final IntegrityClient client;
}
