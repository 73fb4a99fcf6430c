/*
 * Stand-in for the Twitter SDK's entry point, which is not served (a sign-in and social service).
 * initialize writes one log line under the tag "Twitter" naming the app it was started for.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public class Twitter {
    public static final String TAG = "Twitter";

    public static void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getPackageName());
    }
}
