package com.google.android.play.deku;

import android.os.IBinder;

/** Turns the binder that the broker's bind hands back into the broker interface. */
final class IDekuBrokerServiceStub {
  static IDekuBrokerService fromBinder(IBinder binder) {
    return binder == null ? null : new IDekuBrokerServiceProxy(binder);
  }

  private IDekuBrokerServiceStub() {}
}
