/*
 * Wires providers into a chain: the context and a shared executor feed a TokenFactory, whose
 * client feeds a ClientFactory that yields the IntegrityService. Every provider except the context
 * one is wrapped in ScopedProvider, so each getService call returns the same instance, built on
 * first use.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;

final class IntegrityClientComponent {

  public final IntegrityService getService() {
    return (IntegrityService) serviceProvider.get();
  }
 
  IntegrityClientComponent(Context context, ModuleParams params) {
    contextProvider = ContextProvider.of(context);
    executorProvider = ScopedProvider.of(ExecutorProvider.create());
    clientProvider = ScopedProvider.of(new TokenFactory(contextProvider, executorProvider));
    serviceProvider = ScopedProvider.of(new ClientFactory(clientProvider));
  }

  private final IntegrityClientComponent self = this;
  private final Provider contextProvider;
  private final Provider executorProvider;
  private final Provider clientProvider;
  private final Provider serviceProvider;
}
