package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The Play Store's Deku broker: hands the game's callback a controller service. */
public interface IDekuBrokerService extends IInterface {
  void connect(
      DekuControllerCallbackBinder dekuControllerCallback,
      String packageName,
      int clientVersion,
      Bundle sidekickExperimentData)
      throws RemoteException;
}
