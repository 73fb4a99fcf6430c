/*
 * Static bridge between Unity script calls and GoogleConnector. Each public entry point posts its
 * work to the UI thread of UnityPlayer.currentActivity, and results go back to Unity as JSON
 * strings through unity3dSendMessage. initSDK must run first, because it stores the target object
 * and method names that every later message uses; until then both are null. login installs a
 * shared callback that reports with action Action_login. handleActivityResult is fed by the
 * activity's onActivityResult and turns returned intents into further connector calls or Unity
 * messages.
 */
package com.brarotra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.googleplatform.GoogleConnector;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge {

	/**
	 * Target object and method for UnitySendMessage, set only by initSDK and shared by every
	 * outgoing message.
	 */
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;

	public static void checkGooglePlusGames() {
		// Connector calls are posted rather than run directly, so a caller on the Unity thread
		// returns at once and the work runs later on the UI thread, in posting order.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.checkGooglePlusGames();
			}
		});
	}

	/**
	 * Has the same effect as logout: both only call disconnectGoogle.
	 */
	public static void quit() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}

	public static void login() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback is installed before connectGoogle, so the connector already holds
				// it by the time it reports.
				GoogleConnector.instance.setLoginCallback(googleLoginCallback);
				GoogleConnector.instance.connectGoogle();
			}
		});
	}
	
	/**
	 * A single stateless instance shared by every login. Any result it receives is forwarded as a
	 * success, with the result string as ext data.
	 */
	static private GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback() {
		@Override
		public void onLoginFinished(String result) {
			notifyGoogleLoginResult(true, result);
		}
	};

	public static void logout() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.disconnectGoogle();
			}
		});
	}

	public static void cleanDefaultAccount() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.cleanDefaultAccount();
			}
		});
	}

	public static void showGoogleLeaderBoard() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.showGoogleLeaderBoard();
			}
		});
	}

	public static void showGoogleAchievement() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.showGoogleAchievementUI();
			}
		});
	}

	public static void unlockGoogleAchievement(final String achieveId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.unlockGoogleAchievement(achieveId);
			}
		});
	}

	/**
	 * Parameters are final so the posted Runnable can capture them; val is passed on unchanged.
	 */
	public static void sendGoogleLeaderBoardScore(final String leaderBoardId, final int val) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				GoogleConnector.instance.sendGoogleLeaderBoardScore(leaderBoardId, val);
			}
		});
	}

	/**
	 * Runs synchronously on the thread that delivered onActivityResult, not posted. Request codes
	 * without a case fall through the switch with no effect.
	 */
	public static void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case CommonDefine.PERMISSION_REQUEST_GAMES:
				// Only RESULT_OK is acted on; a cancelled or failed result sends nothing to Unity.
				if (resultCode == Activity.RESULT_OK) {
					GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
					JSONObject json = new JSONObject();
					try {
						json.put(CommonDefine.action, CommonDefine.Action_Permission);
						json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
						unity3dSendMessage(json.toString());
					} catch (JSONException e) {
					}
				}
				break;
			case CommonDefine.GooglePlusSignin: {
				if (resultCode == Activity.RESULT_OK) {
					// Retries the connection after the resolution screen returns OK. The outcome
					// again goes through whatever login callback was last installed.
					GoogleConnector.instance.connectGoogle();
				}
				break;
			}

			case CommonDefine.GooglePlusSignin2:
				if (resultCode == Activity.RESULT_OK) {
					GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
				}
				break;

			case CommonDefine.GOOGLE_REQUEST_LEADERBOARDS:
			case CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS:
				// Play Games UI closed because the player is no longer signed in
				if (resultCode == 10001) {
					// Disconnects locally first, then tells Unity with an Action_logout message
					// whose err is ERROR_SUCCESS.
					GoogleConnector.instance.disconnectGoogle();
					JSONObject json = new JSONObject();
					try {
						json.put(CommonDefine.action, CommonDefine.Action_logout);
						json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
						unity3dSendMessage(json.toString());
					} catch (JSONException e) {
					}
				}
				break;
		}

	}

	/**
	 * Example: success=true with info "abc" yields a message holding act 2, err 1 and ext "abc".
	 * Failure yields err -200 and no ext field.
	 */
	public static void notifyGoogleLoginResult(boolean success, String info) {
		JSONObject json = new JSONObject();
		// A JSONException is swallowed here, so a failed put sends no message at all.
		try {
			json.put(CommonDefine.action, CommonDefine.Action_login);
			json.put(CommonDefine.error, success ? CommonDefine.ERROR_SUCCESS : CommonDefine.ERROR_UNKNOWN);
			if (success) {
				json.put(CommonDefine.extData, info);
			}
			unity3dSendMessage(json.toString());
		} catch (JSONException e) {
		}
	}

	
	public static void unity3dSendMessage(String message)
	{
		// Each message is one JSON string, delivered to the method stored by initSDK.
		UnityPlayer.UnitySendMessage(U3DNotifyClass,U3DNotifyMethod, message);
	}

	public static void initSDK(String classname, String callback)
	{
		// The names are stored before anything is sent, because unity3dSendMessage reads them.
		U3DNotifyClass = classname;
		U3DNotifyMethod = callback;

		JSONObject json = new JSONObject();
		try {
			json.put(CommonDefine.action, CommonDefine.Action_init);
			json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
			// supportGP carries the boolean from isGooglePlayAvailable, so the init reply also
			// reports Play availability.
			json.put(CommonDefine.supportGP, GoogleConnector.instance.isGooglePlayAvailable());
			unity3dSendMessage(json.toString());
		} catch (JSONException e) {
		}

	}

}
