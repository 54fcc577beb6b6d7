/*
 * Parses the purchase data JSON from the Play Store once into its order id, product id, payload
 * and token. The original text and signature are kept for server verification.
 */
package com.bririrex.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: the purchase data JSON that the Play Store gave, and its signature.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The original text is kept verbatim, because the signature covers exactly these
        // characters.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException when the text is not a JSON object. Missing fields become empty
        // strings through optString. For example, {'productId':'gem.60'} gives the sku gem.60 and
        // an empty token.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
