/*
 * The calls the game makes on the controller: activity lifecycle steps named by activity, window
 * token and display updates, and exceptions sent as strings. Each method may throw RemoteException
 * when the controller's process is gone.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The controller service that the broker hands out: receives the game's activity and window state. */
public interface IDekuControllerService extends IInterface {
  void onActivityCreated(String activityName, Bundle extras) throws RemoteException;

  void onActivityStarted(String activityName, Bundle extras) throws RemoteException;

  /**
   * Only the resumed step carries the window token, next to onWindowUpdated.
   */
  void onActivityResumed(String activityName, IBinder windowToken, Bundle extras)
      throws RemoteException;

  void onActivityPaused(String activityName, Bundle extras) throws RemoteException;

  void onActivityStopped(String activityName, Bundle extras) throws RemoteException;

  void onActivityDestroyed(String activityName, Bundle extras) throws RemoteException;

  void onWindowUpdated(IBinder windowToken, Bundle extras) throws RemoteException;

  /**
   * windowBounds may be null; the proxy then sends only an absent flag.
   */
  void onDisplayChanged(Rect windowBounds, int densityDpi, Bundle extras) throws RemoteException;

  /**
   * The exception is sent as its class name and stack trace text, not as an object.
   */
  void logException(int logEvent, String exceptionClass, String stackTrace, Bundle extras)
      throws RemoteException;
}
