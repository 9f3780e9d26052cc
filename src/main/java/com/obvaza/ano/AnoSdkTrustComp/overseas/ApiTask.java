package com.obvaza.ano.AnoSdkTrustComp.overseas;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A unit of work run on the connection manager's handler. An exception thrown by execute fails
 * the task's source, if it has one.
 */
abstract class ApiTask implements Runnable {

  abstract void execute();

  @Override
  public final void run() {
    try {
      execute();
    } catch (Exception e) {
      fail(e);
    }
  }

  public void fail(Exception e) {
    if (source != null) {
      source.trySetException(e);
    }
  }

  ApiTask() {
    this(null);
  }

  ApiTask(TaskCompletionSource source) {
    this.source = source;
  }

  private final TaskCompletionSource source;
}
