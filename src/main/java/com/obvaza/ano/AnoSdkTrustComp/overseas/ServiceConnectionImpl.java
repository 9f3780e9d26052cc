/*
 * Receives Android's bind callbacks, logs them and posts a connected or disconnected task to the
 * manager's handler, so state changes happen on that handler's thread rather than inside the
 * callback.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionImpl implements ServiceConnection {

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    ConnectionManager.getLogger(manager).info("ServiceConnectionImpl.onServiceConnected(%s)", name);

    // The binder travels with the task, because setService happens only when the task runs.
    manager.getHandler().post(new ServiceConnectedTask(this, binder));
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    ConnectionManager.getLogger(manager).info("ServiceConnectionImpl.onServiceDisconnected(%s)", name);

    manager.getHandler().post(new ServiceDisconnectedTask(this));
  }

  ServiceConnectionImpl(ConnectionManager manager, ConnectionToken token) {
    super();
    this.manager = manager;
  }

  final ConnectionManager manager;
}
