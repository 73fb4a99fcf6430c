package com.google.android.play.deku;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Writes and reads nullable values in the Deku protocol: a 0 or 1 presence flag, then the value. */
final class ParcelUtils {
  static void writeParcelable(Parcel parcel, Parcelable value) {
    if (value == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(1);
      value.writeToParcel(parcel, 0);
    }
  }

  static void writeBundle(Parcel parcel, Bundle bundle) {
    writeParcelable(parcel, bundle);
  }

  static Bundle readBundle(Parcel parcel) {
    return parcel.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(parcel);
  }

  private ParcelUtils() {}
}
