/*
 * Builds the form body that asks the game's server to verify a purchase, made from the player, the
 * app, the login type and the purchase fields.
 */
package com.bririrex.util;

import android.net.Uri;

public class PayUtil {

    /**
     * The form body that asks the game's server to verify a purchase.
     */
    public static String getVerifyInfo(String userId, Purchase purchase, int appId, String loginType) {
        // Each value is percent-encoded by Uri.Builder, and getEncodedQuery gives the pairs joined
        // by & with no leading ?. For example, appId 3 gives appId=3. The purchase JSON and
        // signature are sent exactly as the Play Store gave them.
        return new Uri.Builder()
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("appId", String.valueOf(appId))
                .appendQueryParameter("loginType", loginType)
                .appendQueryParameter("productId", purchase.getSku())
                .appendQueryParameter("orderId", purchase.getOrderId())
                .appendQueryParameter("token", purchase.getToken())
                .appendQueryParameter("purchaseData", purchase.getOriginalJson())
                .appendQueryParameter("signature", purchase.getSignature())
                .build().getEncodedQuery();
    }
}
