/*
 * Checks the static platform helpers that the Unity side calls, each against a UnityPlayerActivity
 * that a fresh @Before builds. Every test calls a helper directly and then reads its effect back
 * from Robolectric shadows: granted permissions, sticky broadcasts, notification importance,
 * started activities, the clipboard and the vibrator. Text arguments go in as UTF-16BE bytes built
 * by utf16, and the assertions show the share and clipboard helpers decoding them back to the same
 * text.
 */
package com.brarotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.brarotra.device.DeviceUtils;
import com.brarotra.deviceBridge.NotificationBridge;
import com.brarotra.platform.Utility;
import com.brarotra.vibrate.VibratorTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlatformBridgesTest {
    private Activity activity;

    @Before
    public void startGame() {
        // setup() runs create, start and resume. The static helpers below take no context
        // argument, so they depend on this activity already running.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void deviceIdNeedsStorageAndIsKeptOnce() throws Exception {
        // Without WRITE_EXTERNAL_STORAGE the id getter returns null rather than an id.
        assertNull(DeviceUtils.GetDeviceID());

        // Once the permission is granted, the id is written as UTF-8 to .brarotra/dvid under
        // external storage. A second call returns the same string.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = DeviceUtils.GetDeviceID();
        File kept = new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid");
        assertEquals(id, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        assertEquals(id, DeviceUtils.GetDeviceID());
    }

    @Test
    public void deviceFactsAndBattery() {
        // The CPU string ends with "&" followed by Build.HARDWARE, and the country is the default
        // locale's country code.
        assertTrue(DeviceUtils.GetMaxCpuFreq() > 0);
        assertTrue(DeviceUtils.GetCPU().endsWith("&" + Build.HARDWARE));
        assertEquals(Locale.getDefault().getCountry(), DeviceUtils.GetCountry());

        // ACTION_BATTERY_CHANGED is sticky, so MonitorBatteryState can read it after it is sent.
        // The result joins level, scale, status, health, voltage and temperature with commas in
        // that order, which gives 85,100,2,2,4200,310 here.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_HEALTH, 2)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310));
        assertEquals("85,100,2,2,4200,310", new DeviceUtils().MonitorBatteryState());
    }

    @Test
    public void notificationsOpenUnlessImportanceIsNone() {
        // IMPORTANCE_LOW still counts as open, while IMPORTANCE_NONE makes the check false.
        shadowOf(activity.getSystemService(NotificationManager.class)).setImportance(NotificationManager.IMPORTANCE_LOW);
        assertTrue(NotificationBridge.isNotificationOpen());
        shadowOf(activity.getSystemService(NotificationManager.class)).setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(NotificationBridge.isNotificationOpen());
    }

    @Test
    public void notificationSettingsOpenForThisApp() {
        NotificationBridge.goNotificationSetting();
        // getNextStartedActivity pops the intent that goNotificationSetting started. It is the
        // per-app notification settings screen, with this package in the APP_PACKAGE extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void shareTakesUtf16TextAndTheAppNameAsTitle() {
        // A call with an empty description starts nothing, so only the second call produces a
        // chooser. The final assertNull confirms that no second intent is queued.
        Utility.shareContent(utf16("Hi"), new byte[0]);
        Utility.shareContent(utf16("Hi"), utf16("Join me"));
        // Idling the main looper runs any work the helper posted there before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser title is "Game", which the test name ties to the app name. The subject and
        // text are decoded from the two UTF-16BE arguments.
        assertEquals("Game", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardBytesAndBitmaps() {
        // The clipboard write is also settled by idling the main looper. The decoded text lands as
        // the first item of the primary clip.
        Utility.setClipboardContent(utf16("code 42"));
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An empty byte array decodes to null, not to an empty string.
        assertNull(Utility.convertBytesToString(new byte[0]));

        // With true and quality 80, bmpToByteArray returns non-empty bytes and also recycles the
        // bitmap, so callers must not touch the bitmap afterwards.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        byte[] jpeg = Utility.bmpToByteArray(bitmap, true, 80);
        assertNotNull(jpeg);
        assertTrue(jpeg.length > 0);
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void vibratesForTheGivenTime() {
        // 300 is the duration in milliseconds that the vibrator shadow reports back. The second
        // argument is not asserted on.
        VibratorTool.setVibrator(300, 128);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * Produces the byte form the share and clipboard helpers expect: UTF-16 big-endian with no
     * byte-order mark.
     */
    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }
}
