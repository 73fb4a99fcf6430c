package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** A remote listener that the controller registers for game state changes. */
public interface GameStateListener extends IInterface {
  void onGameStateChanged(String sessionId, Bundle gameState) throws RemoteException;
}
