package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;
import android.os.Handler;

/** Builds the IntegrityClient from the context and the worker Handler. */
final class TokenFactory implements Provider {

  @Override
  public final Object get() {
    return new IntegrityClient((Context) contextProvider.get(), (Handler) executorProvider.get());
  }

  TokenFactory(Provider contextProvider, Provider executorProvider) {
    this.contextProvider = contextProvider;
    this.executorProvider = executorProvider;
  }

  private final Provider contextProvider;
  private final Provider executorProvider;
}
