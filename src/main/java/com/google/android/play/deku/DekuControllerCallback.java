/*
 * Receives calls from the controller side and applies them to a shared DekuLifecycleManager. The
 * connect handshake stores the controller service, the Play version and the feature flags, then
 * replays activity state. Other calls go to the screen capture, experiment info and game state
 * managers. Every handler except onError locks on the manager. Six of the eight catch every
 * Throwable, so a failure is logged or sent through logToServer instead of reaching the caller.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

import com.google.android.play.deku.config.DekuFeatureFlags;
import com.google.android.play.deku.screencapture.ScreenCaptureManager;

import java.util.Objects;

final class DekuControllerCallback extends DekuControllerCallbackApi {

  final DekuLifecycleManager manager;

  DekuControllerCallback(DekuLifecycleManager manager) {
    this.manager = Objects.requireNonNull(manager);
  }

  @Override
  public void onConnected(IDekuControllerService controllerService, Bundle extras) {
    synchronized (manager) {
      try {
        manager.setIDekuControllerService(controllerService);
        manager.setConnected(true);
        // Missing or empty extras reset the version to -1 and the flags to null, so values from an
        // earlier connection do not linger.
        if (extras == null || extras.isEmpty()) {
          // No extras were sent, so reset the tracked values.
          manager.setDekuPlayVersion(-1);
          DekuFeatureFlags.setFeatureFlagsBundle(null);
        } else {
          // A bundle that lacks the key also yields -1, the same value as the no-extras case.
          manager.setDekuPlayVersion(
              extras.getInt("dekuPlayVersion", -1));
          DekuFeatureFlags.setFeatureFlagsBundle(
              extras.getBundle("dekuClientFeatureFlags"));
        }
        // These run only after the controller service and connected flag above are stored.
        manager.resendActivityResumed();
        manager.requestEnhancedLayoutListenerRegistration();
        Log.i(
            "DekuLifecycleManager",
            String.format(
                "Controller connected (Client version: %d; Play version: %d)",
                16, manager.getDekuPlayVersion()));
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "onConnected failed.", t);
      }
    }
  }

  @Override
  public void onError(int errorCode, Bundle extras) {
    Log.w("DekuLifecycleManager", "Controller returned error " + errorCode);
    // Unlike the other handlers, this one takes no lock and has no catch, so an exception from
    // unbinding propagates to the caller.
    manager.unbindFromBroker();
  }

  @Override
  public void onEvent(Bundle extras) {
    // The event is handled on the main thread.
    synchronized (manager) {
      // The lock covers only the post. The event itself runs later on the main thread, outside
      // this lock.
      manager.getMainThreadHandler().post(new DekuEventRunnable(this, extras));
    }
  }

  @Override
  public void onStopCapture(Bundle extras) {
    synchronized (manager) {
      try {
        ScreenCaptureManager screenCaptureManager = manager.getScreenCaptureManager();
        // A stop request is dropped silently when there is no capture manager or the static
        // support check fails.
        if (screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
          screenCaptureManager.stopCapture(extras);
        }
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "onStopCapture failed.", t);
        // Each handler reports with its own code: 10 here, and 13 and 14 for game state
        // registration and removal.
        manager.logToServer(10, t);
      }
    }
  }

  @Override
  public void sendPlayTreatmentInfo(int playTreatment, Bundle extras) {
    synchronized (manager) {
      Log.i("DekuLifecycleManager", "sendPlayTreatmentInfo() received");
      try {
        manager.getSidekickExperimentInfoManager().setPlayTreatment(playTreatment);
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "sendPlayTreatmentInfo failed.", t);
      }
    }
  }

  @Override
  public void sendSidekickRenderedInfo(boolean sidekickRendered, Bundle extras) {
    synchronized (manager) {
      Log.i("DekuLifecycleManager", "sendSidekickRenderedInfo() received");
      try {
        manager.getSidekickExperimentInfoManager().setSidekickRendered(sidekickRendered);
      } catch (Throwable t) {
        Log.w("DekuLifecycleManager", "sendSidekickRenderedInfo failed.", t);
      }
    }
  }

  @Override
  public void registerGameStateListener(
      GameStateListener listener, String sessionId, Bundle extras) {
    synchronized (manager) {
      try {
        GameStateManager gameStateManager = manager.getGameStateManager();
        // A registration made while the activity is not in the foreground is dropped and not
        // retried here.
        if (gameStateManager != null && manager.isActivityInForeground()) {
          gameStateManager.startPolling(listener, sessionId, extras);
        }
      } catch (Throwable t) {
        manager.logToServer(13, t);
      }
    }
  }

  @Override
  public void unregisterGameStateListener(
      GameStateListener listener, String sessionId, Bundle extras) {
    synchronized (manager) {
      try {
        GameStateManager gameStateManager = manager.getGameStateManager();
        // Removal does not check the foreground state, so it always reaches the manager when one
        // exists.
        if (gameStateManager != null) {
          gameStateManager.stopPolling(listener, sessionId, extras);
        }
      } catch (Throwable t) {
        manager.logToServer(14, t);
      }
    }
  }
}
