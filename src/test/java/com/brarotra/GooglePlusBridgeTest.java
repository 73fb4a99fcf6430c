/*
 * Tests the sign-in and games bridge by calling its static methods, answering the screens it
 * starts through Robolectric's activity shadow, and reading the messages in UnityMessages.
 * started() runs the main looper, then takes the next screen started for a result, or null if
 * there is none. answer() returns a result code and an account name to that screen through the
 * main activity and gives back its request code. signIn() chains login with an answered screen and
 * can also chain the games permission. The activity controller is a field so one test can destroy
 * the main activity and check that both bridges start over.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotra.aoz.vn.UnityPlayerActivity;
import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.googleplatform.GoogleConnector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusBridgeTest {
    private final ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
    private Activity activity;

    @Before
    public void setUp() {
        activity = controller.setup().get();
        // Every test begins with the init message as the last one sent.
        GooglePlusBridge.initSDK("Google", "OnGoogle");
    }

    private IntentForResult started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void result(int requestCode, int resultCode, Intent data) {
        // The result goes through the main activity's onActivityResult, which is how the bridge
        // receives it; the looper then runs so any message posted from there is sent.
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen started last, through the main activity. */
    private int answer(int resultCode, String account) {
        int requestCode = started().requestCode;
        // The account travels in the AccountManager account-name extra; a null account models a
        // sign-in that returns no name.
        result(requestCode, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        return requestCode;
    }

    private void signIn(boolean games) {
        GooglePlusBridge.login();
        answer(Activity.RESULT_OK, "player@example.com");
        if (games) {
            // The games permission is requested only after sign-in, and it is answered with the
            // same account.
            GooglePlusBridge.checkGooglePlusGames();
            answer(Activity.RESULT_OK, "player@example.com");
        }
    }

    @Test
    public void initReportsPlayServices() throws Exception {
        JSONObject init = UnityMessages.last();
        assertEquals(CommonDefine.Action_init, init.getInt("act"));
        assertEquals(1, init.getInt("err"));
        assertFalse(init.getBoolean("supportGP"));
        // With errorcode 2, a second initSDK reports supportGP true, where the default reported
        // false.
        GoogleConnector.errorcode = 2;
        GooglePlusBridge.initSDK("Google", "OnGoogle");
        assertTrue(UnityMessages.last().getBoolean("supportGP"));
    }

    @Test
    public void loginShowsSignInOnceThenSignsInSilently() throws Exception {
        GooglePlusBridge.login();
        // The first login shows the GooglePlusSignin2 screen; answering it sends a login message
        // with err 1 and the account as ext.
        assertEquals(CommonDefine.GooglePlusSignin2, answer(Activity.RESULT_OK, "player@example.com"));
        JSONObject login = UnityMessages.last();
        assertEquals(CommonDefine.Action_login, login.getInt("act"));
        assertEquals(1, login.getInt("err"));
        assertEquals("player@example.com", login.getString("ext"));

        int sent = UnityMessages.all().size();
        GooglePlusBridge.login();
        // A second login starts no screen and sends exactly one message with the remembered
        // account.
        assertNull(started());
        assertEquals(sent + 1, UnityMessages.all().size());
        assertEquals("player@example.com", UnityMessages.last().getString("ext"));
    }

    @Test
    public void cancelledOrEmptySignInReportsNothing() {
        int sent = UnityMessages.all().size();
        GooglePlusBridge.login();
        // Neither a cancelled screen nor an OK result with no account name sends any message.
        answer(Activity.RESULT_CANCELED, "player@example.com");
        GooglePlusBridge.login();
        answer(Activity.RESULT_OK, null);
        assertEquals(sent, UnityMessages.all().size());
    }

    @Test
    public void logoutQuitAndCleanDefaultAccountSignOut() {
        // Each of the three sign-out calls is checked after its own sign-in: each must forget the
        // account, so the next login shows the sign-in screen again.
        for (Runnable out : new Runnable[] {GooglePlusBridge::logout, GooglePlusBridge::quit, GooglePlusBridge::cleanDefaultAccount}) {
            signIn(false);
            out.run();
            GooglePlusBridge.login();
            assertEquals(CommonDefine.GooglePlusSignin2, started().requestCode);
        }
    }

    @Test
    public void signInResolutionRetriesConnect() throws Exception {
        signIn(false);
        int sent = UnityMessages.all().size();
        // An OK result for GooglePlusSignin with no data makes the bridge connect again, which
        // produces one more login message.
        result(CommonDefine.GooglePlusSignin, Activity.RESULT_OK, null);
        assertEquals(sent + 1, UnityMessages.all().size());
        assertEquals(CommonDefine.Action_login, UnityMessages.last().getInt("act"));
    }

    @Test
    public void checkGooglePlusGamesAsksForGamesPermissionOnce() throws Exception {
        signIn(false);
        GooglePlusBridge.checkGooglePlusGames();
        // The first check opens the games permission screen and sends an Action_Permission
        // message; the second check starts no screen.
        assertEquals(CommonDefine.PERMISSION_REQUEST_GAMES, answer(Activity.RESULT_OK, "player@example.com"));
        assertEquals(CommonDefine.Action_Permission, UnityMessages.last().getInt("act"));
        GooglePlusBridge.checkGooglePlusGames();
        assertNull(started());
    }

    @Test
    public void leaderboardShowsSentScore() {
        signIn(true);
        GooglePlusBridge.sendGoogleLeaderBoardScore("board", 50);
        GooglePlusBridge.showGoogleLeaderBoard();
        IntentForResult screen = started();
        assertEquals(CommonDefine.GOOGLE_REQUEST_LEADERBOARDS, screen.requestCode);
        // The leaderboard screen's intent carries the sent score as a string extra keyed by the
        // board id, so 50 becomes "50".
        assertEquals("50", screen.intent.getStringExtra("board"));
    }

    @Test
    public void achievementsShowUnlocked() {
        signIn(true);
        GooglePlusBridge.unlockGoogleAchievement("first");
        GooglePlusBridge.showGoogleAchievement();
        IntentForResult screen = started();
        assertEquals(CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS, screen.requestCode);
        // Unlocked achievements appear on the screen's intent as the string "true", keyed by
        // achievement id.
        assertEquals("true", screen.intent.getStringExtra("first"));
    }

    @Test
    public void gamesNeedASignedInPlayer() {
        // With no signed-in player, none of these calls starts a screen.
        GooglePlusBridge.sendGoogleLeaderBoardScore("board", 50);
        GooglePlusBridge.unlockGoogleAchievement("first");
        GooglePlusBridge.showGoogleLeaderBoard();
        GooglePlusBridge.showGoogleAchievement();
        assertNull(started());
    }

    @Test
    public void gamesScreensSignedOutLogOut() throws Exception {
        for (Runnable show : new Runnable[] {GooglePlusBridge::showGoogleLeaderBoard, GooglePlusBridge::showGoogleAchievement}) {
            signIn(true);
            show.run();
            // Answering either games screen with result 10001 makes the bridge send a logout
            // message with err 1 and forget the account.
            answer(10001, null);
            JSONObject logout = UnityMessages.last();
            assertEquals(CommonDefine.Action_logout, logout.getInt("act"));
            assertEquals(1, logout.getInt("err"));
            GooglePlusBridge.login();
            assertEquals(CommonDefine.GooglePlusSignin2, started().requestCode);
        }
    }

    @Test
    public void mainActivityDestroyQuitsBothBridges() throws Exception {
        // initProductList runs without idle, so billing setup may still be queued when the
        // activity is destroyed.
        GoogleBridge.initProductList("com.brarotra.aoz.gem60");
        signIn(false);
        controller.destroy();
        // playerCalls records what the activity asked of the player; destroying the activity must
        // include quit.
        assertTrue(UnityMessages.playerCalls().contains("quit"));
        // A fresh activity: pay is refused with ERROR_NOT_SUPPORT and login needs the sign-in
        // screen, because both bridges forgot their state.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GoogleBridge.pay("order", "com.brarotra.aoz.gem60", 0, "user");
        GooglePlusBridge.login();
        assertEquals(CommonDefine.GooglePlusSignin2, started().requestCode);
        assertEquals(CommonDefine.ERROR_NOT_SUPPORT, UnityMessages.last().getInt("err"));
    }
}
