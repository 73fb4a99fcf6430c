/*
 * Stand-in for Play Games' achievements client (play-services-games, not served); see Games. An
 * unlocked achievement stays unlocked.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    private final GoogleSignInAccount account;
    private final SharedPreferences unlocked;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.account = account;
        this.unlocked = Games.kept(activity, "achievements", account);
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.screen("com.google.android.gms.games.ACHIEVEMENTS", unlocked, account);
    }

    public void unlock(String achievementId) {
        if (Games.permitted(account)) {
            unlocked.edit().putBoolean(achievementId, true).commit();
        }
    }
}
