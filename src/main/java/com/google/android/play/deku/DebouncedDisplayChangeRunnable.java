/*
 * Reads the manager's window bounds and density under the manager's lock, and forwards them to the
 * controller service only when both are valid and either differs from the last reported pair,
 * storing the new pair first. The remote call runs after the lock is released; read failures abort
 * quietly, and call failures are logged and sent to the server as event 12.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

/** Debounced runnable used to notify Deku of window bounds changes. */
final class DebouncedDisplayChangeRunnable implements Runnable {
  final DekuLifecycleManager manager;

  DebouncedDisplayChangeRunnable(DekuLifecycleManager manager) {
    this.manager = Objects.requireNonNull(manager);
  }

  @Override
  public final void run() {
    IDekuControllerService service = null;
    Rect bounds = null;
    int densityDpi = -1;
    synchronized (manager) {
      try {
        bounds = manager.readWindowBounds();
        densityDpi = manager.readDensityDpi();
        if (manager.getIDekuControllerService() != null && bounds != null && densityDpi != -1
            && (!Objects.equals(bounds, manager.getCurrentWindowBounds())
                || densityDpi != manager.getCurrentDensityDpi())) {
          manager.setCurrentWindowBounds(bounds);
          manager.setCurrentDensityDpi(densityDpi);
          service = manager.getIDekuControllerService();
        }
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed to read state.", t);
        return;
      }
    }
    if (service != null) {
      try {
        // Bounds and density were captured under the lock, so this call sends the values that were
        // just stored as current, even if the window changes again meanwhile.
        service.onDisplayChanged(bounds, densityDpi, Bundle.EMPTY);
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed.", t);
        synchronized (manager) {
          manager.logToServer(12, t);
        }
      }
    }
  }
}
