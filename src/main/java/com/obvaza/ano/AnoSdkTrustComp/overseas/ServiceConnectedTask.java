/*
 * Runs after the service connects: it stores the wrapped binder as the service, notifies
 * listeners, clears the bound flag, then runs each pending task and empties the list.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.IBinder;

import java.util.List;

final class ServiceConnectedTask extends ApiTask {

  @Override
  public final void execute() {
    ConnectionManager.setService(connection.manager, BinderProxy.wrap(binder));

    ConnectionManager.notifyConnected(connection.manager);
    ConnectionManager.setBound(connection.manager, false);

    // Tasks run after setService, so each one sees the connected service; the list is cleared only
    // after the loop finishes.
    for (Runnable task : (List<Runnable>) ConnectionManager.getPendingTasks(connection.manager)) {
      task.run();
    }

    ConnectionManager.getPendingTasks(connection.manager).clear();
  }

  ServiceConnectedTask(ServiceConnectionImpl connection, IBinder binder) {

    this.connection = connection;
    this.binder = binder;
  }

  final ServiceConnectionImpl connection;
  final IBinder binder;
}
