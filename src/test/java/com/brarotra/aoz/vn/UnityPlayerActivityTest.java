/*
 * Tests the com.brarotra.aoz.vn UnityPlayerActivity. On start it hosts the Unity player and begins
 * a permission check for WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE shown through a
 * non-cancelable dialog. Clicking the tip requests both permissions with
 * CommonDefine.PERMISSION_REQUEST. The result either ends the check, brings a new tip, or brings a
 * settings dialog, and the check is repeated when the activity resumes. Tests that need a launch
 * intent or a reset before start build their own activity instead of the shared controller. Dialog
 * texts are compared with the app's string resources, looked up by name.
 */
package com.brarotra.aoz.vn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.UnityMessages;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The pair of permissions the check requests, in this order; DENIED answers both.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * Built in a field initializer, so JUnit's new instance for each test gives every test its own
     * unstarted controller.
     */
    private final ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
    private UnityPlayerActivity activity;

    private void start() {
        activity = controller.setup().get();
    }

    /**
     * Resolves a string resource by name at runtime and returns its text.
     */
    private String text(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /**
     * Idling the main looper settles the click's work before the next assertion reads its effect.
     */
    private void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostsThePlayerAndPassesItsEvents() {
        start();
        assertSame(activity, UnityPlayer.currentActivity);
        // Only the two injected events are counted; pause and resume are logged as separate calls.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        controller.pause().resume();
        int injected = 0;
        for (String call : UnityMessages.playerCalls()) {
            injected += call.startsWith("injectEvent") ? 1 : 0;
        }
        assertEquals(2, injected);
        assertTrue(UnityMessages.playerCalls().contains("pause"));
    }

    @Test
    public void startReadsDeepLinkAndPlayServices() {
        // deepPath and errorcode are static and outlive a test, so they are reset before this
        // activity is built.
        UnityPlayerActivity.deepPath = null;
        GoogleConnector.errorcode = 0;
        Robolectric.buildActivity(UnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?gpath=shop/sale"))).setup();
        assertEquals("shop/sale", UnityPlayerActivity.deepPath);
        assertEquals(9, GoogleConnector.errorcode);
    }

    @Test
    public void permissionTipRequestsAndGrantEndsTheCheck() {
        start();
        // The check is active right after start. It shows a non-cancelable perm_tip dialog whose
        // negative button is hidden.
        assertTrue(UnityPlayerActivity.CheckingPermission());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(tip).isCancelable());
        assertEquals(text("perm_tip"), shadowOf(tip).getMessage().toString());
        assertEquals(View.GONE, tip.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // OK requests both permissions at once with PERMISSION_REQUEST, and an all-granted result
        // ends the check.
        clickOk(tip);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CommonDefine.PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(CommonDefine.PERMISSION_REQUEST, PERMISSIONS, new int[] {0, 0});
        assertFalse(UnityPlayerActivity.CheckingPermission());
    }

    @Test
    public void plainDenialAsksAgain() {
        start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A rationale for the first permission marks a plain denial. That brings a new perm_tip
        // dialog while the check stays active.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        activity.onRequestPermissionsResult(CommonDefine.PERMISSION_REQUEST, PERMISSIONS, DENIED);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != first);
        assertEquals(text("perm_tip"), shadowOf(again).getMessage().toString());
        assertTrue(UnityPlayerActivity.CheckingPermission());
        // An empty result, which Android gives when the request is interrupted, also brings
        // another dialog.
        activity.onRequestPermissionsResult(CommonDefine.PERMISSION_REQUEST, new String[0], new int[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != again);
    }

    @Test
    public void deniedForGoodOffersSettingsAndChecksOnReturn() {
        start();
        // No rationale means the permission is denied for good. A dialog titled perm_dlg_tittle,
        // with perm_dlg_cancle as its negative button, then opens app details settings on OK.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        activity.onRequestPermissionsResult(CommonDefine.PERMISSION_REQUEST, PERMISSIONS, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("perm_dlg_tittle"), shadowOf(dialog).getTitle().toString());
        assertEquals(text("perm_dlg_cancle"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        clickOk(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granting only WRITE_EXTERNAL_STORAGE before pause and resume is enough here for the
        // check on return to end the checking state.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0]);
        controller.pause().resume();
        assertFalse(UnityPlayerActivity.CheckingPermission());
    }

    @Test
    public void imagePickerResultGoesToImageBridge() {
        start();
        // callOnActivityResult routes the result through the activity as Android would. A
        // cancelled 30000 result still sends exactly one empty message.
        shadowOf(activity).callOnActivityResult(30000, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(""), UnityMessages.all());
    }

    @Test
    public void newIntentForwardsItsMessage() throws Exception {
        start();
        // A notification tapped while the game runs reaches this activity instead of a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode);
        // The new intent is re-sent to MessageForwardingService as a c2dm RECEIVE intent, carrying
        // the same extras and data.
        controller.newIntent(new Intent().putExtra("text", "hi").setData(Uri.parse("game://note")));
        Intent forwarded = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("hi", forwarded.getStringExtra("text"));
        assertEquals("game://note", forwarded.getDataString());
    }
}
