/*
 * Starts the screen capture that a controller event asks for, with the event's extras passed as
 * they are. The runnable holds the callback's lifecycle manager lock for the whole run, skips the
 * work when there is no capture manager or capture is unsupported, and logs and reports any
 * failure to the manager.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

import com.google.android.play.deku.screencapture.ScreenCaptureManager;

/** Runs a controller event on the main thread: an event starts the screen capture it describes. */
final class DekuEventRunnable implements Runnable {
  private final DekuControllerCallback callback;
  private final Bundle extras;

  DekuEventRunnable(DekuControllerCallback callback, Bundle extras) {
    this.callback = callback;
    this.extras = extras;
  }

  @Override
  public void run() {
    DekuLifecycleManager manager = callback.manager;
    // Locking the manager keeps this from interleaving with other code that synchronizes on the
    // same manager.
    synchronized (manager) {
      try {
        ScreenCaptureManager screenCaptureManager = manager.getScreenCaptureManager();
        if (screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
          screenCaptureManager.startCapture(extras);
        }
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "onEvent failed.", t);
        manager.logToServer(9, t);
      }
    }
  }
}
