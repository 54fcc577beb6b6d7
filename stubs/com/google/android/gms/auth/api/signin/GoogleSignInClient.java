/* Stand-in for Google Sign-In (sign-in services are not rebuilt): called members only. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The sign-in screen; it answers with GoogleSignInAccount's extras. */
    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }
}
