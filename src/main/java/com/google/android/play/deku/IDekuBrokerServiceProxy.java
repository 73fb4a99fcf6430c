/*
 * Client-side Binder proxy for the broker service. connect packs the callback binder, the package
 * name, the client version and the experiment bundle into a parcel, then sends it through the
 * DekuBinderProxy base as transaction code 1.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IDekuBrokerServiceProxy extends DekuBinderProxy implements IDekuBrokerService {
  IDekuBrokerServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.deku.protocol.IDekuBrokerService");
  }

  @Override
  public final void connect(
      DekuControllerCallbackBinder dekuControllerCallback,
      String packageName,
      int clientVersion,
      Bundle sidekickExperimentData)
      throws RemoteException {
    // Fields must be written in the order the receiving stub reads them.
    Parcel parcel = obtainParcel();
    if (dekuControllerCallback == null) {
      parcel.writeStrongBinder(null);
    } else {
      parcel.writeStrongBinder(dekuControllerCallback);
    }
    parcel.writeString(packageName);
    parcel.writeInt(16);
    ParcelUtils.writeBundle(parcel, sidekickExperimentData);
    transact(1, parcel);
  }
}
