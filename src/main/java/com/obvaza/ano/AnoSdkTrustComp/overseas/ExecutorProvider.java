package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.Handler;
import android.os.HandlerThread;

/** Supplies a Handler on a new worker thread, where the connection's tasks run. */
final class ExecutorProvider implements Provider {

  static Provider create() {
    return new ExecutorProvider();
  }

  @Override
  public final Object get() {
    HandlerThread thread = new HandlerThread("IntegrityService");
    thread.start();
    return new Handler(thread.getLooper());
  }
}
