/* Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): called members only. */
package com.facebook;

public class AccessToken {

    /**
     * Kept in memory only, where the SDK also caches the current token on the device.
     */
    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
