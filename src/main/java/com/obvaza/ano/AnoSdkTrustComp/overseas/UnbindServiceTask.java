/*
 * Unbinds only when a service is held, then clears the bound flag, the service and the connection;
 * resetState runs in either case.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.ServiceConnection;
import android.os.IInterface;

final class UnbindServiceTask extends ApiTask {

  @Override
  public final void execute() {
    if (ConnectionManager.getService(manager) != null) {
      ConnectionManager.getLogger(manager).info("Unbind from service.");
      // Unbinding uses the stored connection, so it has to happen before setConnection nulls it.
      ConnectionManager.getContext(manager).unbindService(ConnectionManager.getConnection(manager));
      ConnectionManager.setBound(manager, false);
      ConnectionManager.setService(manager, (IInterface) null);
      ConnectionManager.setConnection(manager, (ServiceConnection) null);
    }

    ConnectionManager.resetState(manager);
  }

  UnbindServiceTask(ConnectionManager manager) {

    this.manager = manager;
  }

  final ConnectionManager manager;
}
