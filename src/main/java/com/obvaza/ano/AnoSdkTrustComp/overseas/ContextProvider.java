package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;

/** Supplies the application context. */
final class ContextProvider implements Provider {

  static Provider of(Context context) {
    return new ContextProvider(context.getApplicationContext());
  }

  @Override
  public final Object get() {
    return context;
  }

  private ContextProvider(Context context) {
    this.context = context;
  }

  private final Context context;
}
