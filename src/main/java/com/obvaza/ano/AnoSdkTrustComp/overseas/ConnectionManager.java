package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IInterface;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the integrity service on demand. Tasks run on the handler: at once while the service
 * is connected, otherwise they wait in the pending list until it connects.
 */
final class ConnectionManager {

  /** The connected service, or null. */
  public final IInterface get() {
    return service;
  }

  public final Handler getHandler() {
    return handler;
  }

  /** Runs the task on the handler once the service is connected. */
  public final void execute(TaskCompletionSource source, ApiTask task) {
    handler.post(new DelegatingTask(this, source, task));
  }

  public final void unbind() {
    handler.post(new UnbindServiceTask(this));
  }

  static void runTask(ConnectionManager m, ApiTask task) {
    if (m.service != null) {
      task.run();
      return;
    }
    m.pendingTasks.add(task);
    if (m.binding) {
      return;
    }
    m.logger.info("Initiate binding to the service.");
    m.connection = new ServiceConnectionImpl(m, new ConnectionToken());
    m.binding = true;
    if (!m.context.bindService(m.intent, m.connection, Context.BIND_AUTO_CREATE)) {
      m.logger.info("Failed to bind to the service.");
      m.connection = null;
      resetState(m);
    }
  }

  static void setService(ConnectionManager m, IInterface service) {
    m.service = service;
  }

  static IInterface getService(ConnectionManager m) {
    return m.service;
  }

  static void notifyConnected(ConnectionManager m) {
    m.logger.info("linkToDeath");
  }

  static void notifyDisconnected(ConnectionManager m) {
    m.logger.info("unlinkToDeath");
  }

  static void setBound(ConnectionManager m, boolean binding) {
    m.binding = binding;
  }

  static List getPendingTasks(ConnectionManager m) {
    return m.pendingTasks;
  }

  static Logger getLogger(ConnectionManager m) {
    return m.logger;
  }

  static Context getContext(ConnectionManager m) {
    return m.context;
  }

  static ServiceConnection getConnection(ConnectionManager m) {
    return m.connection;
  }

  static void setConnection(ConnectionManager m, ServiceConnection connection) {
    m.connection = connection;
  }

  /** Tasks still waiting for a connection can no longer be served: they fail as a bind failure. */
  static void resetState(ConnectionManager m) {
    for (ApiTask task : m.pendingTasks) {
      task.fail(new BindFailedException());
    }
    m.pendingTasks.clear();
    m.binding = false;
  }

  ConnectionManager(Context context, Handler handler, Logger logger, Intent intent) {
    this.context = context;
    this.handler = handler;
    this.logger = logger;
    this.intent = intent;
  }

  private final Context context;
  private final Handler handler;
  private final Logger logger;
  private final Intent intent;
  private final List<ApiTask> pendingTasks = new ArrayList<>();
  private boolean binding;
  private ServiceConnection connection;
  private IInterface service;
}
