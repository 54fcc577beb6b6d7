/* Stand-in for Google Sign-In (sign-in services are not rebuilt): called members only. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Ignores the activity and options, which configure the SDK's real client.
        return new GoogleSignInClient();
    }

    /** The account that the sign-in screen's result carries; none: sign-in cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInAccount.EXTRA_ID)) {
            return new Task<GoogleSignInAccount>(null, new ApiException("Sign-in cancelled"));
        }
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount(
                data.getStringExtra(GoogleSignInAccount.EXTRA_ID),
                data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN),
                data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME)), null);
    }
}
