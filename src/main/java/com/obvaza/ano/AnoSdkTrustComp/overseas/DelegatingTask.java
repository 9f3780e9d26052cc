/*
 * Wraps another ApiTask so that running it hands that task to ConnectionManager.runTask with the
 * stored manager, while this task keeps its own completion source.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import com.google.android.gms.tasks.TaskCompletionSource;

final class DelegatingTask extends ApiTask {

  @Override
  public final void execute() {
    ConnectionManager.runTask(manager, task);
  }

  DelegatingTask(ConnectionManager manager, TaskCompletionSource source, ApiTask task) {
    super(source);
    this.manager = manager;
    this.task = task;
  }

  final ConnectionManager manager;
  final ApiTask task;
}
