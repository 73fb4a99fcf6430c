/*
 * Tests com.brarotra.UnityPlayerActivity as the host of the Unity player. It covers the view and
 * static state set on create, and the storage-permission flow that leads to the image picker. It
 * also covers how activity results and new intents reach Unity as messages, and how lifecycle,
 * focus, configuration and input events are forwarded to the player. Effects are read from
 * Robolectric shadows (started activities, dialogs, toasts) and from the player log through
 * UnityMessages. Code 1111 drives the storage flow, and 30000 is the picker's request code.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The permission results below report only READ_EXTERNAL_STORAGE.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void startsWithThePlayerTheDeepPathAndPlayServicesCode() {
        // The gpath query parameter of a VIEW intent becomes the static deepPath.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?gpath=castle/gate"));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, view).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view is the first child of the content view, and the activity registers
        // itself as UnityPlayer.currentActivity.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("castle/gate", UnityPlayerActivity.deepPath);
        // errorcode holds the GoogleApiAvailability result taken at startup.
        assertEquals(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity), GoogleConnector.errorcode);
    }

    @Test
    public void grantedStorageOpensTheAlbum() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A granted 1111 result starts ACTION_PICK on external images with request code 30000. An
        // activity result with code 1111, even a cancelled one, opens the album the same way.
        activity.onRequestPermissionsResult(1111, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertAlbumOpened(activity);

        activity.onActivityResult(1111, Activity.RESULT_CANCELED, null);
        assertAlbumOpened(activity);
    }

    @Test
    public void deniedStorageOffersSettingsOrTellsWhyNot() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // While Android would still show a rationale, a denial shows no dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        activity.onRequestPermissionsResult(1111, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without a rationale the denial shows a dialog. Its positive button opens this app's
        // details settings, addressed by a package: URI.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        activity.onRequestPermissionsResult(1111, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // An empty grant array is handled as a denial and shows the dialog again. Its negative
        // button shows the no_perm toast.
        activity.onRequestPermissionsResult(1111, STORAGE, new int[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(activity.getResources().getIdentifier("no_perm", "string", activity.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedImageResultReachesUnity() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A 30000 result is passed to Unity even when it is cancelled with no data; here the
        // message is an empty string.
        activity.onActivityResult(30000, Activity.RESULT_CANCELED, null);
        assertEquals("", UnityMessages.all().get(0));
    }

    @Test
    public void newIntentHandsItsMessageToTheMessagingService() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // onNewIntent passes the extras to Unity as JSON, so the gift extra appears as a key in
        // the last message.
        controller.newIntent(new Intent().putExtra("gift", "gold"));
        assertEquals("gold", UnityMessages.last().getString("gift"));
    }

    @Test
    public void lifecycleFocusConfigurationAndInputReachThePlayer() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        // pause and resume must appear back to back in the player log, which the joined-string
        // check below enforces.
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // This constructor builds an ACTION_MULTIPLE key event that carries characters. It must
        // reach the player like an ordinary key.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        // Destroying the activity makes the player log quit.
        controller.pause().stop().destroy();

        // The calls are joined with newlines so that a multi-line expectation, such as pause
        // followed by resume, can be matched as one substring.
        String calls = String.join("\n", UnityMessages.playerCalls());
        for (String call : Arrays.asList("pause\nresume", "windowFocusChanged true", "configurationChanged",
                "injectEvent KeyEvent { action=ACTION_DOWN", "injectEvent KeyEvent { action=ACTION_MULTIPLE",
                "injectEvent MotionEvent { action=ACTION_DOWN", "injectEvent MotionEvent { action=ACTION_MOVE", "quit")) {
            assertTrue(call, calls.contains(call));
        }
    }

    /**
     * Pops the next intent started for a result, so each call consumes exactly one album launch.
     */
    private static void assertAlbumOpened(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        assertEquals(30000, started.requestCode);
    }
}
