/*
 * Static wrapper over android.util.Log under one tag. Debug and error output stay silent until
 * SetEnable(true) is called.
 */
package com.brarotra.vk;

import android.util.Log;

public final class Logger {

    private static final String _TAG = "BraroTra.VKBridge";
    private static boolean _enable = false;

    public static void SetEnable(boolean enable){
        // This message is logged whatever the current flag is.
        Log.d(_TAG, "Logger.SetEnable enable="+enable);
        _enable = enable;
    }

    public static void Debug(String msg){
        if (_enable){
            Log.d(_TAG, msg);
        }
    }

    public static void Error(Exception e){
        Error("", e);
    }

    public static void Error(String msg){
        Error(msg, null);
    }

    public static void Error(String msg, Exception e){
        if (_enable){
            // With no exception, only the message is logged.
            if (e == null)
                Log.e(_TAG, msg);
            else
                Log.e(_TAG, msg, e);
        }
    }
}
