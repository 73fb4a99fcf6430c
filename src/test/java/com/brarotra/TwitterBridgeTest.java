/*
 * Tests TwitterBridge's two entry points against a started UnityPlayerActivity. Initialize's reply
 * to Unity is read back through UnityMessages, and its SDK start is seen in the log under
 * Twitter.TAG. ShareToTwitter's ACTION_SEND intent is taken from the activity's started-activity
 * queue. The image cases check that a file is shared as a content URI from the app's FileProvider
 * with read permission granted, and that a path outside the provider's roots starts nothing.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.twitter.sdk.android.core.Twitter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TwitterBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void initializeTellsUnityThenStartsTheSdk() throws Exception {
        // Initialize sends act 1 and err 1 with supportGP false to the given object and method. It
        // also logs the SDK start together with the package name.
        TwitterBridge.Initialize("Social", "OnTwitter");
        JSONObject json = UnityMessages.last();
        assertEquals(1, json.getInt("act"));
        assertEquals(1, json.getInt("err"));
        assertFalse(json.getBoolean("supportGP"));
        assertEquals("initialize com.brarotra.aoz.vn", ShadowLog.getLogsForTag(Twitter.TAG).get(0).msg);
    }

    @Test
    public void initializeWithoutTargetSendsNothingButStartsTheSdk() {
        // An empty object name suppresses the Unity message, but the SDK is still started exactly
        // once.
        TwitterBridge.Initialize("", "OnTwitter");
        assertTrue(UnityMessages.all().isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag(Twitter.TAG).size());
    }

    @Test
    public void shareTextAlone() {
        // With a null image path no EXTRA_STREAM is attached. A null text becomes an empty
        // EXTRA_TEXT, and an empty path is handled like null.
        TwitterBridge.ShareToTwitter("hello", null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        TwitterBridge.ShareToTwitter(null, "");
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // FileProvider keeps its roots per authority for the whole run while Robolectric gives each
    // test a new data dir, so every provider case stays in this one test.
    @Test
    public void shareImageOnlyInsideTheProviderPaths() throws Exception {
        // One file under getFilesDir and one under getExternalFilesDir; both lie inside the
        // provider's paths and are expected to share.
        File internal = new File(activity.getFilesDir(), "shot.png");
        File external = new File(activity.getExternalFilesDir(null), "shot.png");
        for (File image : new File[] {internal, external}) {
            image.getParentFile().mkdirs();
            image.createNewFile();
            TwitterBridge.ShareToTwitter("look", image.getPath());
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.brarotra.aoz.vn.fileprovider", uri.getAuthority());
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI.
            assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // The cache dir lies outside the provider's roots, so this share is dropped and no
        // activity starts.
        File outside = new File(activity.getCacheDir(), "shot.png");
        outside.createNewFile();
        TwitterBridge.ShareToTwitter("look", outside.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
