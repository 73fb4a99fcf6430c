/*
 * Vibrates the device once for a given duration through Unity's current activity.
 */
package com.brarotra.vibrate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class VibratorTool {
    /**
     * amplitude is used only on Android 8.0 and later, where createOneShot takes 1 to 255 or the
     * default constant. Older versions vibrate at a fixed strength.
     */
    public static void setVibrator(int milliseconds, int amplitude) {
        Activity activity = UnityPlayer.currentActivity;
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // For android >= 8.0, use VibrationEffect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        else
            vibrator.vibrate(milliseconds);
    }
}
