/*
 * Tests InstallReferrerHelper's connection to the install referrer client. The client's referrer
 * is set through the REFERRER_PROPERTY system property, and the receiver records each OnSuccess or
 * OnFail call in calls, in order. Tests check what the receiver got and count the helper's debug
 * and warning lines as connection attempts. Debug and the retry limit are reset before each test.
 * Afterwards the property is cleared, along with GoogleBridge's referSource, which a referrer
 * passed on to GoogleBridge would otherwise leave behind.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHelperTest {
    private final List<String> calls = new ArrayList<>();
    private final IReferrerURLReceiver receiver = new IReferrerURLReceiver() {
        public void OnSuccess(String url) {
            calls.add("ok " + url);
        }

        public void OnFail(String error) {
            calls.add("fail " + error);
        }
    };

    @Before
    public void setUp() {
        // Both settings are static, so each test sets them again rather than inheriting them from
        // an earlier test.
        InstallReferrerHelper.SetDebug(false);
        InstallReferrerHelper.SetMaxRetryCount(3);
    }

    /** Leaves no recorded referrer, and no referrer in GoogleBridge for later tests. */
    @After
    public void tearDown() throws Exception {
        System.clearProperty(InstallReferrerClient.REFERRER_PROPERTY);
        Field referSource = GoogleBridge.class.getDeclaredField("referSource");
        referSource.setAccessible(true);
        referSource.set(null, null);
    }

    private void start(String referrer) {
        // A null referrer leaves the property unset, so the client has no referrer to give.
        if (referrer != null) {
            System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, referrer);
        }
        InstallReferrerHelper.StartConnectionNative(RuntimeEnvironment.getApplication(), receiver, false);
        // Runs the callbacks the connection posted to the main looper, so calls is filled before
        // the asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Debug and warning lines: one per connection attempt while debug is on. */
    private static int attemptLines() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstallReferrerHelper")) {
            // Only debug and warning lines count; a line at any other level, such as the timeout,
            // is not counted.
            if (item.type == Log.DEBUG || item.type == Log.WARN) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void startConnectionCSGivesTheRecordedReferrer() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, "utm_source=ads");
        // This entry point takes no context argument, which is why the activity is set up first.
        InstallReferrerHelper.StartConnectionCS(receiver, false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ok utm_source=ads"), calls);
    }

    @Test
    public void broadcastReachesGoogleReferReceiverAndUnity() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, "pid=net&c=camp&camel_u_id=77");
        // With true, the referrer also goes to GoogleBridge, which sends it as act 101 once the
        // listener below is registered.
        InstallReferrerHelper.StartConnectionCS(receiver, true);
        ShadowLooper.idleMainLooper();
        GoogleBridge.changeUnityListener("Platform", "OnMessage");
        assertEquals(List.of("ok pid=net&c=camp&camel_u_id=77"), calls);
        JSONObject message = UnityMessages.last();
        assertEquals(101, message.getInt("act"));
        // Built from the referrer's parameters: pid "net" and c "camp" joined with "|", then ";"
        // and the camel_u_id "77".
        assertEquals("net|camp;77", message.getString("ext"));
    }

    @Test
    public void noReferrerFailsOnceAfterTheRetryLimit() {
        InstallReferrerHelper.SetDebug(true);
        InstallReferrerHelper.SetMaxRetryCount(2);
        // The later call is the one in force: with a limit of 0 and debug on, three attempt lines
        // are logged and the receiver is failed exactly once.
        InstallReferrerHelper.SetMaxRetryCount(0);
        start(null);
        assertEquals(List.of("fail onInstallReferrerSetupFinished SERVICE_UNAVAILABLE"), calls);
        assertEquals(3, attemptLines());
    }

    @Test
    public void emptyReferrerIsRetriedNotPassedOn() {
        start("");
        // An empty referrer from a ready client is not passed to OnSuccess; it is reported through
        // OnFail with this message.
        assertEquals(List.of("fail onInstallReferrerSetupFinished OK client.isReady()=true"
                + " details.getInstallReferrer() is empty"), calls);
    }

    @Test
    public void debugOffLogsOnlyTheTimeout() {
        start(null);
        // With debug off, no attempt lines are written; the single line under this tag is the
        // timeout.
        assertEquals(0, attemptLines());
        assertEquals(1, ShadowLog.getLogsForTag("InstallReferrerHelper").size());
    }
}
