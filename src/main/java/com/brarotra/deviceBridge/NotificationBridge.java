/*
 * Lets Unity check whether the app may show notifications and open the system screen where the
 * user can change this. Both methods use UnityPlayer.currentActivity as their context.
 */
package com.brarotra.deviceBridge;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class NotificationBridge
{
    public static boolean isNotificationOpen()
    {
        boolean notification = NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
        int importance = NotificationManagerCompat.from(UnityPlayer.currentActivity).getImportance();
        Log.w("isNotificationOpen", "[isNotificationOpen] Enabled=" + (notification ? "Yes" : "No") + " Importance=" + importance );
        // Before API 26 the enabled flag decides the result. From 26 on, the importance decides,
        // and any value other than IMPORTANCE_NONE counts as open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return notification;
        }
        else
        {
            return importance != NotificationManagerCompat.IMPORTANCE_NONE;
        }
    }

    public static void goNotificationSetting()
    {
        Intent intent = new Intent();
        // NEW_TASK lets the settings screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Below Android O, the package and uid go in the app_package and app_uid extras; from O
        // on, the package goes in the provider extra key and the uid in app_uid, with the same
        // action.
        if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT)
        {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
        }
        else
        {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", UnityPlayer.currentActivity.getPackageName());
            intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
        }

        // If the start fails, for example because no activity handles the action, the failure is
        // only logged.
        try
        {
            UnityPlayer.currentActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.w("goNotificationSetting", "[goNotificationSetting] throws Exception:\n" + Log.getStackTraceString(e));
        }
    }

}
