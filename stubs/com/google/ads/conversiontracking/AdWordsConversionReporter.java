/*
 * Stand-in for the AdWords conversion tracking SDK's conversion reporter, which is not served (an
 * ad service). Each report is recorded as one log line under the tag "AdWords" with what it was
 * given.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static final String TAG = "AdWords";

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
        Log.i(TAG, "conversion " + conversionId + " label=" + label + " value=" + value
                + " repeatable=" + isRepeatable);
    }
}
