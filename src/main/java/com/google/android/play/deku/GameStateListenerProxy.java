/*
 * Sends game state changes to a listener binder that the controller registered, as one-way
 * transaction 1 carrying the session id and then the optional bundle.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Client side of a game state listener binder; onGameStateChanged is transaction 1. */
final class GameStateListenerProxy extends DekuBinderProxy implements GameStateListener {
  GameStateListenerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.deku.protocol.IGameStateListener");
  }

  @Override
  public void onGameStateChanged(String sessionId, Bundle gameState) throws RemoteException {
    Parcel parcel = obtainParcel();
    // This write order has to match the listener side's read order.
    parcel.writeString(sessionId);
    ParcelUtils.writeBundle(parcel, gameState);
    transact(1, parcel);
  }
}
