/*
 * Singleton wrapper around Google Sign-In and the Play Games clients, reached through the public
 * instance field. connectGoogle tries a silent sign-in and otherwise launches the sign-in screen,
 * whose intent result is read by handleSignInResult. Both paths end in loginFinished, which hands
 * the account's email to the one registered GoogleLoginCallback. The leaderboard and achievement
 * methods each look up the last signed-in account and do nothing when there is none. Availability
 * is read from the public static errorcode, which starts at 0 and is not changed in this class.
 */
package com.brarotra.googleplatform;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.commonedefine.CommonDefine;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleConnector
{
    /**
     * Created eagerly, and the constructor is private, so every caller shares this object and its
     * single loginCallback.
     */
    public static final GoogleConnector instance = new GoogleConnector();

    /**
     * Starts at 0, which equals ConnectionResult.SUCCESS, so Play services count as available
     * until some other code is stored here.
     */
    public static int errorcode = 0;

    private GoogleLoginCallback loginCallback;

    private GoogleConnector()
    {
    }

    public boolean  isGooglePlayAvailable()
    {
        // A required update still counts as available; any other non-success code does not.
        return errorcode == ConnectionResult.SUCCESS
                || errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public interface GoogleLoginCallback
    {
        void onLoginFinished(String token);
    }

    /**
     * Only one callback is held: a new one replaces the old, and null makes loginFinished report
     * nothing.
     */
    public void setLoginCallback(GoogleLoginCallback callback)
    {
        loginCallback = callback;
    }

    private GoogleSignInClient signInClient()
    {
        // Each call builds a fresh client with the default sign-in plus the email scope, which
        // matters because loginFinished reports getEmail().
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(UnityPlayer.currentActivity, options);
    }

    /**
     * Signs in silently when it can; otherwise the sign-in screen starts with GooglePlusSignin2,
     * and its result comes back through handleSignInResult.
     */
    public void connectGoogle()
    {
        final GoogleSignInClient client = signInClient();
        // Any failure of the silent attempt, whatever its cause, falls back to the interactive
        // sign-in screen.
        client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                if (task.isSuccessful())
                {
                    loginFinished(task.getResult());
                }
                else
                {
                    UnityPlayer.currentActivity.startActivityForResult(client.getSignInIntent(), CommonDefine.GooglePlusSignin2);
                }
            }
        });
    }

    public void disconnectGoogle()
    {
        // Signs out through a fresh client; the login callback is not notified.
        signInClient().signOut();
    }

    /**
     * Forgets the default account and its grants, so the next sign-in asks the user to choose.
     */
    public void cleanDefaultAccount()
    {
        signInClient().revokeAccess();
    }

    /**
     * The result of the sign-in screen (GooglePlusSignin2) or of the games permission
     * (PERMISSION_REQUEST_GAMES): the account it names is reported to the login callback.
     */
    public void handleSignInResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode and resultCode are not examined: success is read from the intent alone, and
        // a failed or cancelled sign-in produces no callback.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful())
        {
            loginFinished(task.getResult());
        }
    }

    private void loginFinished(GoogleSignInAccount account)
    {
        if (loginCallback != null)
        {
            // The "token" passed to the callback is the account's email address, not an auth or ID
            // token.
            loginCallback.onLoginFinished(account.getEmail());
        }
    }

    /**
     * Asks for the games permission when the signed-in account lacks it; the answer comes back
     * with PERMISSION_REQUEST_GAMES.
     */
    public void checkGooglePlusGames()
    {
        Activity activity = UnityPlayer.currentActivity;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // When the lite games scope is already granted nothing is requested, so no
        // PERMISSION_REQUEST_GAMES result arrives.
        if (!GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE))
        {
            GoogleSignIn.requestPermissions(activity, CommonDefine.PERMISSION_REQUEST_GAMES, account, Games.SCOPE_GAMES_LITE);
        }
    }

    public void showGoogleLeaderBoard()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if (account != null)
        {
            showGamesScreen(Games.getLeaderboardsClient(UnityPlayer.currentActivity, account).getAllLeaderboardsIntent(),
                    CommonDefine.GOOGLE_REQUEST_LEADERBOARDS);
        }
    }

    public void showGoogleAchievementUI()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if (account != null)
        {
            showGamesScreen(Games.getAchievementsClient(UnityPlayer.currentActivity, account).getAchievementsIntent(),
                    CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS);
        }
    }

    /**
     * The games screens return 10001 when the player is no longer signed in.
     */
    private void showGamesScreen(Task<Intent> screen, final int requestCode)
    {
        // Only success is handled, so if the intent task fails no screen opens and nothing is
        // reported. The requestCode lets the activity tell leaderboard results from achievement
        // results.
        screen.addOnSuccessListener(new OnSuccessListener<Intent>()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
            }
        });
    }

    public void unlockGoogleAchievement(String achieveId)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if (account != null)
        {
            // The unlock task's outcome is not observed.
            Games.getAchievementsClient(UnityPlayer.currentActivity, account).unlock(achieveId);
        }
    }

    public void sendGoogleLeaderBoardScore(String leaderBoardId, int val)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if (account != null)
        {
            // Submits val as the raw score without waiting for or checking the result.
            Games.getLeaderboardsClient(UnityPlayer.currentActivity, account).submitScore(leaderBoardId, val);
        }
    }
}
