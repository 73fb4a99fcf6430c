/*
 * Stand-in for Play Games (play-services-games, not served), a sign-in service that is not rebuilt
 * here. Its clients keep each signed-in player's scores and unlocked achievements in the app's
 * preferences, and their screens are intents, started for result, that carry what is kept. They
 * work only for an account that was granted SCOPE_GAMES_LITE.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    static boolean permitted(GoogleSignInAccount account) {
        return GoogleSignIn.hasPermissions(account, SCOPE_GAMES_LITE);
    }

    static SharedPreferences kept(Context context, String kind, GoogleSignInAccount account) {
        return context.getSharedPreferences("games_" + kind + "_" + account.getEmail(), Context.MODE_PRIVATE);
    }

    /** The screen showing what is kept, or SIGN_IN_REQUIRED without the games scope. */
    static Task<Intent> screen(String action, SharedPreferences kept, GoogleSignInAccount account) {
        if (!permitted(account)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        Bundle shown = new Bundle();
        for (Map.Entry<String, ?> entry : kept.getAll().entrySet()) {
            shown.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(new Intent(action).putExtras(shown));
    }

    private Games() {
    }
}
