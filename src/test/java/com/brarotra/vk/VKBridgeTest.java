/*
 * Tests VKBridge's login flow. initSDK or login posts work to the main looper that starts MyVK,
 * and MyVK starts a VK login with the wall scope. The login result either sends the user id to the
 * Unity listener or finishes MyVK silently. loginWith plays both sides of that exchange. The
 * InitSDK singleton is cleared by reflection before each test so that login state and a kept token
 * do not carry over, and the logger starts off.
 */
package com.brarotra.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotra.UnityMessages;
import com.brarotra.UnityPlayerActivity;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKBridgeTest {
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        // initSDK is a static field, so clearing it drops state left there by an earlier test.
        Field field = InitSDK.class.getDeclaredField("initSDK");
        field.setAccessible(true);
        field.set(null, null);
        Logger.SetEnable(false);
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Runs the posted login and answers the MyVK it starts with the given result. */
    private MyVK loginWith(int resultCode, Intent result) {
        // Runs the posted work and checks that it started MyVK. It then builds MyVK from that same
        // intent and answers MyVK's VK login request with the given result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(MyVK.class.getName(), started.getComponent().getClassName());
        MyVK myVK = Robolectric.buildActivity(MyVK.class, started).setup().get();
        Intent login = shadowOf(myVK).getNextStartedActivity();
        assertEquals(VK.ACTION_LOGIN, login.getAction());
        assertEquals("wall", login.getStringExtra(VK.EXTRA_SCOPE));
        shadowOf(myVK).receiveResult(login, resultCode, result);
        return myVK;
    }

    private static Intent token(int userId, String accessToken) {
        // A login result carrying user id and access token extras.
        return new Intent().putExtra(VK.EXTRA_USER_ID, userId).putExtra(VK.EXTRA_ACCESS_TOKEN, accessToken);
    }

    @Test
    public void initSDKLogsInThroughMyVKAndSendsTheUserId() {
        VKBridge.initSDK("VKManager", "OnLogin");
        MyVK myVK = loginWith(Activity.RESULT_OK, token(4242, "abc"));
        assertTrue(myVK.isFinishing());
        // The user id reaches VKManager.OnLogin as a plain string, not JSON.
        assertEquals(List.of("4242"), UnityMessages.all());
        List<ShadowLog.LogItem> unityLog = ShadowLog.getLogsForTag("Unity");
        assertEquals("UnitySendMessage VKManager.OnLogin: 4242", unityLog.get(unityLog.size() - 1).msg);
    }

    @Test
    public void anInvalidTokenOrACancelSendsNothingAndFinishes() {
        VKBridge.initSDK("VKManager", "OnLogin");
        // An empty access token is handled like a cancel: MyVK finishes and nothing reaches Unity.
        assertTrue(loginWith(Activity.RESULT_OK, token(4242, "")).isFinishing());
        VKBridge.login();
        assertTrue(loginWith(Activity.RESULT_CANCELED, null).isFinishing());
        assertTrue(UnityMessages.all().isEmpty());
    }

    @Test
    public void loginWhenLoggedInSendsTheStoredIdAtOnce() {
        VKBridge.initSDK("VKManager", "OnLogin");
        loginWith(Activity.RESULT_OK, token(77, "abc"));
        // Once the user is logged in, login starts no MyVK and resends the stored id.
        VKBridge.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(unity).getNextStartedActivity());
        assertEquals(List.of("77", "77"), UnityMessages.all());
    }

    @Test
    public void afterLogoutLoginAsksAgain() {
        VKBridge.initSDK("VKManager", "OnLogin");
        loginWith(Activity.RESULT_OK, token(77, "abc"));
        // After logout, the next login goes through MyVK again and delivers the new id.
        VKBridge.logout();
        VKBridge.login();
        loginWith(Activity.RESULT_OK, token(78, "def"));
        assertEquals(List.of("77", "78"), UnityMessages.all());
    }

    @Test
    public void aTokenBeforeAListenerIsDeliveredWhenOneIsSet() {
        // MyVK started with no listener keeps the token. setVKlogin then hands it at once to the
        // listener passed in.
        MyVK myVK = Robolectric.buildActivity(MyVK.class).setup().get();
        Intent login = shadowOf(myVK).getNextStartedActivity();
        shadowOf(myVK).receiveResult(login, Activity.RESULT_OK, token(9, "abc"));
        List<Integer> ids = new ArrayList<>();
        InitSDK.SDKManager().setVKlogin(unity, (VKAccessToken t) -> ids.add(t.getUserId()));
        assertEquals(List.of(9), ids);
    }

    @Test
    public void setDebugTurnsTheLoggerOnAndOff() {
        // With debug on, logout logs "VKBridge.logout 6" under BraroTra.VKBridge. With debug off,
        // the log count stays unchanged.
        VKBridge.setDebug(true);
        VKBridge.logout();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BraroTra.VKBridge");
        assertEquals("VKBridge.logout 6", logs.get(logs.size() - 1).msg);
        VKBridge.setDebug(false);
        int off = ShadowLog.getLogsForTag("BraroTra.VKBridge").size();
        VKBridge.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(off, ShadowLog.getLogsForTag("BraroTra.VKBridge").size());
    }
}
