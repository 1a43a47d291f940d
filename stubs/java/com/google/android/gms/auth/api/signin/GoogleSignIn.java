// Stand-in for Google Sign-In (GoogleSignIn): no Google service is reached. The sign-in screen is
// StandInSignInActivity, where the person types an e-mail address; the account is that address.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Account a test signs in with (StandIn.signIn); the client's sign-out clears it. */
    static GoogleSignInAccount testAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** The account of the e-mail typed on the sign-in screen, else the test's; fails when neither is there. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL);
        GoogleSignInAccount account = email != null ? new GoogleSignInAccount(email) : testAccount;
        if (account == null) return Tasks.forException(new Exception("Sign-in cancelled"));
        return Tasks.forResult(account);
    }

    /** For tests only: the next sign-in result without a typed e-mail is this account. */
    public static final class StandIn {
        private StandIn() {
        }

        public static void signIn(String email) {
            testAccount = new GoogleSignInAccount(email);
        }
    }
}
