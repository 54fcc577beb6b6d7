/* Stand-in for Google Sign-In (sign-in services are not rebuilt): called members only. */
package com.google.android.gms.auth.api.signin;

/**
 * The EXTRA_ intent keys belong to this stub; Google Sign-In's account class defines none.
 */
public class GoogleSignInAccount {

    public static final String EXTRA_ID = "com.google.android.gms.auth.ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.ID_TOKEN";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";

    private final String mId;
    private final String mEmail;
    private final String mIdToken;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String email, String idToken, String displayName) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
