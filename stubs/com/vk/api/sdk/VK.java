/*
 * Stand-in for the VK SDK's entry point (VK sign-in can't be had here). login starts VK's login
 * screen for result by an intent with ACTION_LOGIN; onActivityResult reads the access token and
 * user id from that screen's result, keeps the session in SharedPreferences so that isLoggedIn and
 * getUserId hold across starts, and hands the token to the callback.
 */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The session is kept in SharedPreferences, so initialize must be called before any other method.
 * login only fires an ACTION_LOGIN intent for result, unlike the VK SDK, which opens the VK app or
 * falls back to a web login page.
 */
public class VK {
    public static final String ACTION_LOGIN = "com.vk.api.sdk.action.LOGIN";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final int REQUEST_LOGIN = 282;
    private static final int AUTH_CANCELED = 1;
    private static final String PREFS = "com.vk.api.sdk.session";
    private static final String EXPIRES_AT = "expires_at";

    private static Context context;

    public static void initialize(Context context) {
        VK.context = context.getApplicationContext();
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        List<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase());
        }
        Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_SCOPE, TextUtils.join(",", names));
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onLoginFailed(AUTH_CANCELED);
            return true;
        }
        int userId = data.getIntExtra(EXTRA_USER_ID, 0);
        String accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, 0);
        long expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
        VKAccessToken token = new VKAccessToken(userId, accessToken, expiresAt);
        if (token.isValid()) {
            prefs().edit()
                    .putInt(EXTRA_USER_ID, userId)
                    .putString(EXTRA_ACCESS_TOKEN, accessToken)
                    .putLong(EXPIRES_AT, expiresAt)
                    .apply();
        }
        callback.onLogin(token);
        return true;
    }

    public static boolean isLoggedIn() {
        return stored().isValid();
    }

    public static int getUserId() {
        return stored().getUserId();
    }

    public static void logout() {
        prefs().edit().clear().apply();
    }

    private static VKAccessToken stored() {
        SharedPreferences prefs = prefs();
        return new VKAccessToken(prefs.getInt(EXTRA_USER_ID, 0),
                prefs.getString(EXTRA_ACCESS_TOKEN, null), prefs.getLong(EXPIRES_AT, 0));
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
