/*
 * Stand-in for Play Games' leaderboards client (play-services-games, not served); see Games. Each
 * leaderboard keeps the player's best (highest) score.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Keeps each leaderboard's highest score locally, unlike Play Games, where a leaderboard may rank
 * lower scores best.
 */
public class LeaderboardsClient {
    private final GoogleSignInAccount account;
    private final SharedPreferences scores;

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        this.account = account;
        this.scores = Games.kept(activity, "leaderboards", account);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.screen("com.google.android.gms.games.LEADERBOARDS", scores, account);
    }

    public void submitScore(String leaderboardId, long score) {
        if (Games.permitted(account) && score > scores.getLong(leaderboardId, Long.MIN_VALUE)) {
            scores.edit().putLong(leaderboardId, score).commit();
        }
    }
}
