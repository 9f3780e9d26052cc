/*
 * On disconnect, notifies the manager's listeners first, then drops the stored service and clears
 * the bound flag.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.os.IInterface;

final class ServiceDisconnectedTask extends ApiTask {

  @Override
  public final void execute() {
    ConnectionManager.notifyDisconnected(connection.manager);
    ConnectionManager.setService(connection.manager, (IInterface) null);
    ConnectionManager.setBound(connection.manager, false);
  }

  ServiceDisconnectedTask(ServiceConnectionImpl connection) {

    this.connection = connection;
  }

  final ServiceConnectionImpl connection;
}
