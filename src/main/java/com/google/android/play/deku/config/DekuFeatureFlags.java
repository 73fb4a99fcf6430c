/*
 * Keeps a process-wide snapshot of flag values copied from a Bundle and answers boolean lookups
 * against it. setFeatureFlagsBundle builds a new unmodifiable map and swaps it into the
 * AtomicReference in one step. isFeatureEnabled therefore reads whichever complete snapshot is
 * current without taking the lock the writer holds.
 */
package com.google.android.play.deku.config;

import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds Deku feature flags in memory for synchronous access by Deku components.
 * <p>
 * This class is thread-safe.
 */
public final class DekuFeatureFlags {
  private static final String TAG = "DekuFeatureFlags";

  /**
   * Starts empty, so every lookup returns its default until a bundle is set. Writers replace the
   * whole map rather than changing it in place.
   */
  private static final AtomicReference<Map<String, Object>> featureFlags =
      new AtomicReference<>(Collections.emptyMap());

  public static boolean isFeatureEnabled(String key, boolean defaultValue) {
    Map<String, Object> currentFeatures = featureFlags.get();
    if (key == null || currentFeatures.isEmpty()) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "isFeatureEnabled: Cache empty or null key. Returning default=" + defaultValue);
      }
      return defaultValue;
    }
    Object value = currentFeatures.get(key);
    // A missing key yields null, and a value of another type, such as the String "true", also
    // falls through to the default.
    if (!(value instanceof Boolean)) {
      return defaultValue;
    }
    boolean boolValue = (Boolean) value;
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "isFeatureEnabled: Key=" + key + ", Value=" + boolValue);
    }
    return boolValue;
  }

  public static synchronized void setFeatureFlagsBundle(Bundle bundle) {
    if (bundle == null) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "setFeatureFlagsBundle: Bundle is null. Clearing feature flags cache.");
      }
      featureFlags.set(Collections.emptyMap());
      return;
    }
    try {
      Map<String, Object> newFlags = new HashMap<>();
      if (bundle.keySet() != null) {
        for (String key : bundle.keySet()) {
          Object value = bundle.get(key);
          // Null entries are dropped, so such a key reads as absent and its lookups return the
          // default.
          if (value != null) {
            newFlags.put(key, value);
          }
        }
      }

      featureFlags.set(Collections.unmodifiableMap(newFlags));
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "setFeatureFlagsBundle: Cache successfully updated. Keys: " + newFlags.keySet());
      }
    } catch (Throwable e) {
      // Reading keys or values can throw while the bundle unparcels; any such failure leaves
      // lookups on their defaults rather than on a partly built map.
      Log.w(TAG, "setFeatureFlagsBundle: Failed to unparcel features bundle. Falling back to empty cache.", e);
      featureFlags.set(Collections.emptyMap());
    }
  }

  private DekuFeatureFlags() {}
}
