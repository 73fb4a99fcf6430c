/*
 * Reacts to Android binding events for the broker service by updating a shared
 * DekuLifecycleManager. On connect it wraps the binder, stores it and calls connect with the
 * manager's controller callback and the app's package name. On a dead binding it unbinds and
 * rebinds until the manager's attempt limit is reached. On a null binding or a disconnect it tears
 * the connection down, and only the dead-binding and connect handlers lock on the manager.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

final class DekuConnection implements ServiceConnection {

  final DekuLifecycleManager manager;

  DekuConnection(DekuLifecycleManager manager) {
    this.manager = Objects.requireNonNull(manager);
  }

  @Override
  public void onBindingDied(ComponentName name) {
    synchronized (manager) {
      try {
        // Clean up the old connection and try to rebind.
        manager.unbindFromBroker();
        // The limit is checked after unbinding, so the dead connection is always released even
        // when no rebind follows.
        if (manager.getBindAttempts() >= DekuLifecycleManager.MAX_BIND_ATTEMPTS) {
          Log.w("DekuLifecycleManager", "Bind attempts exceeded, not rebinding.");
          return;
        }

        manager.bindToBroker();
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "onBindingDied failed.", t);
      }
    }
  }

  @Override
  public void onNullBinding(ComponentName name) {
    manager.unbindFromBroker();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder broker) {
    synchronized (manager) {
      try {
        // The bound flag is set before the null check, so the manager counts as bound even when
        // the binder cannot be wrapped into a service.
        manager.setBound(true);
        manager.setIDekuBrokerService(IDekuBrokerServiceStub.fromBinder(broker));

        if (manager.getIDekuBrokerService() == null) {
          Log.w("DekuLifecycleManager", "Null service returned.");
          return;
        }

        // The 16 passed here is the client version, the same constant that the controller callback
        // logs on connect.
        manager
            .getIDekuBrokerService()
            .connect(
                manager.getDekuControllerCallback(),
                manager.getApplication().getPackageName(),
                16,
                Bundle.EMPTY);
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "onServiceConnected failed.", t);
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // The service has disconnected, clear our local state.
    manager.clearConnectionState();
  }
}
