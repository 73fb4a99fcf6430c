/*
 * Sends the game's activity, window, display and exception events to the controller binder as
 * one-way transactions. Each call takes a parcel headed by the service descriptor, writes its
 * arguments in a fixed order with nullable values behind a presence flag, and sends it with the
 * code of its method. The six activity events with no extra arguments share one helper.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the controller binder that onConnected hands in; transaction codes 1 to 9 follow
 * the order of the interface's methods.
 */
final class IDekuControllerServiceProxy extends DekuBinderProxy implements IDekuControllerService {
  IDekuControllerServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.deku.protocol.IDekuControllerService");
  }

  /**
   * Layout used for codes 1, 2, 4, 5 and 6: activity name, then the bundle behind its presence
   * flag.
   */
  private void sendActivityEvent(int code, String activityName, Bundle extras)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelUtils.writeBundle(parcel, extras);
    transact(code, parcel);
  }

  @Override
  public void onActivityCreated(String activityName, Bundle extras) throws RemoteException {
    sendActivityEvent(1, activityName, extras);
  }

  @Override
  public void onActivityStarted(String activityName, Bundle extras) throws RemoteException {
    sendActivityEvent(2, activityName, extras);
  }

  @Override
  public void onActivityResumed(String activityName, IBinder windowToken, Bundle extras)
      throws RemoteException {
    // Code 3 adds the window token between the name and the bundle, so it cannot use
    // sendActivityEvent.
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    parcel.writeStrongBinder(windowToken);
    ParcelUtils.writeBundle(parcel, extras);
    transact(3, parcel);
  }

  @Override
  public void onActivityPaused(String activityName, Bundle extras) throws RemoteException {
    sendActivityEvent(4, activityName, extras);
  }

  @Override
  public void onActivityStopped(String activityName, Bundle extras) throws RemoteException {
    sendActivityEvent(5, activityName, extras);
  }

  @Override
  public void onActivityDestroyed(String activityName, Bundle extras) throws RemoteException {
    sendActivityEvent(6, activityName, extras);
  }

  @Override
  public void onWindowUpdated(IBinder windowToken, Bundle extras) throws RemoteException {
    Parcel parcel = obtainParcel();
    // A null token is written as a null binder; the bundle follows as usual.
    parcel.writeStrongBinder(windowToken);
    ParcelUtils.writeBundle(parcel, extras);
    transact(7, parcel);
  }

  @Override
  public void onDisplayChanged(Rect windowBounds, int densityDpi, Bundle extras)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    // The rect goes behind a 0 or 1 flag, then the density as a plain int, then the bundle.
    ParcelUtils.writeParcelable(parcel, windowBounds);
    parcel.writeInt(densityDpi);
    ParcelUtils.writeBundle(parcel, extras);
    transact(8, parcel);
  }

  @Override
  public void logException(int logEvent, String exceptionClass, String stackTrace, Bundle extras)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    // Order: event code, class name, stack trace, then bundle. Changing it breaks the controller's
    // reading.
    parcel.writeInt(logEvent);
    parcel.writeString(exceptionClass);
    parcel.writeString(stackTrace);
    ParcelUtils.writeBundle(parcel, extras);
    transact(9, parcel);
  }
}
