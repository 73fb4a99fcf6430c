package com.google.android.play.deku;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback binder that connect sends to the broker; the controller calls the game through it.
 * Each call's parcel must start with the callback's descriptor.
 */
abstract class DekuControllerCallbackBinder extends Binder {
  static final String DESCRIPTOR = "com.google.android.play.deku.protocol.IDekuControllerCallback";

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes past the user range (such as the interface query) are the system's own.
    if (code > LAST_CALL_TRANSACTION) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(DESCRIPTOR);
    return dispatchTransaction(code, data);
  }

  abstract boolean dispatchTransaction(int code, Parcel data) throws RemoteException;
}
