/*
 * Stand-in for Google sign-in (play-services-auth, not served), a sign-in service that is not
 * rebuilt here. The sign-in screen is the served account chooser (AccountPicker) started for
 * result; the account named in its result is signed in with the scopes that were asked for, and
 * kept in the app's preferences as the last signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "google_sign_in";

    // What the last sign-in screen was started for: the chooser hands back only the account name.
    private static Context context;
    private static Set<Scope> requested = new HashSet<>();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString("name", null);
        if (name == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet("scopes", Collections.<String>emptySet())) {
            scopes.add(new Scope(uri));
        }
        Scope[] granted = scopes.toArray(new Scope[0]);
        return GoogleSignInAccount.fromAccountAndScopes(new Account(name, ACCOUNT_TYPE), granted[0], granted);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || context == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        Set<String> uris = new HashSet<>();
        for (Scope scope : requested) {
            uris.add(scope.getScopeUri());
        }
        prefs(context).edit().putString("name", name).putStringSet("scopes", uris).commit();
        return Tasks.forResult(getLastSignedInAccount(context));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<Scope> asked = new HashSet<>(Arrays.asList(scopes));
        if (account != null) {
            asked.addAll(account.getGrantedScopes());
        }
        activity.startActivityForResult(signInIntent(activity, account == null ? null : account.getAccount(), asked), requestCode);
    }

    static Intent signInIntent(Context from, Account selected, Set<Scope> scopes) {
        context = from.getApplicationContext();
        requested = scopes;
        AccountPicker.AccountChooserOptions.Builder chooser = new AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(Collections.singletonList(ACCOUNT_TYPE));
        if (selected != null) {
            chooser.setSelectedAccount(selected);
        }
        return AccountPicker.newChooseAccountIntent(chooser.build());
    }

    static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private GoogleSignIn() {
    }
}
