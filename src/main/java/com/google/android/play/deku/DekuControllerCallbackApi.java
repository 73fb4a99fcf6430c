/*
 * Decodes the controller's calls to the game into abstract callbacks for a subclass. The base
 * binder checks the descriptor and passes each transaction code with its parcel to
 * dispatchTransaction. Each case reads arguments in the order the sender wrote them. Binder
 * arguments are wrapped in proxies so the subclass can call back the controller service or a game
 * state listener.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

/**
 * The calls the controller makes on the game, decoded from transaction codes 1 to 8 in the order
 * of the methods below.
 */
abstract class DekuControllerCallbackApi extends DekuControllerCallbackBinder {
  public abstract void onConnected(IDekuControllerService controllerService, Bundle extras);

  public abstract void onError(int errorCode, Bundle extras);

  public abstract void onEvent(Bundle extras);

  public abstract void onStopCapture(Bundle extras);

  public abstract void sendPlayTreatmentInfo(int playTreatment, Bundle extras);

  public abstract void sendSidekickRenderedInfo(boolean sidekickRendered, Bundle extras);

  public abstract void registerGameStateListener(
      GameStateListener listener, String sessionId, Bundle extras);

  public abstract void unregisterGameStateListener(
      GameStateListener listener, String sessionId, Bundle extras);

  @Override
  final boolean dispatchTransaction(int code, Parcel data) {
    switch (code) {
      case 1:
        IBinder controller = data.readStrongBinder();
        // A null binder gives a null controller service instead of a proxy around nothing.
        onConnected(
            controller == null ? null : new IDekuControllerServiceProxy(controller),
            ParcelUtils.readBundle(data));
        return true;
      case 2:
        onError(data.readInt(), ParcelUtils.readBundle(data));
        return true;
      case 3:
        onEvent(ParcelUtils.readBundle(data));
        return true;
      case 4:
        onStopCapture(ParcelUtils.readBundle(data));
        return true;
      case 5:
        sendPlayTreatmentInfo(data.readInt(), ParcelUtils.readBundle(data));
        return true;
      case 6:
        // The boolean travels as an int, and any nonzero value reads as true.
        sendSidekickRenderedInfo(data.readInt() != 0, ParcelUtils.readBundle(data));
        return true;
      case 7:
        // Java evaluates arguments left to right, so the reads follow the wire order: listener
        // binder, session id, then bundle.
        registerGameStateListener(
            readGameStateListener(data), data.readString(), ParcelUtils.readBundle(data));
        return true;
      case 8:
        unregisterGameStateListener(
            readGameStateListener(data), data.readString(), ParcelUtils.readBundle(data));
        return true;
      default:
        return false;
    }
  }

  /**
   * A null binder gives a null listener, which the register and unregister callbacks receive as
   * is.
   */
  private static GameStateListener readGameStateListener(Parcel data) {
    IBinder listener = data.readStrongBinder();
    return listener == null ? null : new GameStateListenerProxy(listener);
  }
}
