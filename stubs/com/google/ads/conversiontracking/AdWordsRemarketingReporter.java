/*
 * Stand-in for the AdWords conversion tracking SDK's remarketing reporter, which is not served (an
 * ad service). Each report is recorded as one log line under the tag "AdWords" with the conversion
 * id and, when it was given them, its custom parameters sorted by key.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AdWordsRemarketingReporter {
    public static final String TAG = "AdWords";

    public static void reportWithConversionId(Context context, String conversionId) {
        Log.i(TAG, "remarketing " + conversionId);
    }

    public static void reportWithConversionId(Context context, String conversionId,
            Map<String, Object> customParameters) {
        Log.i(TAG, "remarketing " + conversionId + " " + new TreeMap<>(customParameters));
    }
}
