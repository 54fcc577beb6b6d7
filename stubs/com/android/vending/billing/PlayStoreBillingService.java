/*
 * Stand-in for the Play Store's billing service (billing is not rebuilt). It answers unpaid:
 * nothing owned, a buy intent for the purchase screen (action PURCHASE_ACTION), and consuming
 * what it doesn't hold is refused. Only a test's own call to addOwnedPurchase adds an owned purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final ArrayList<String> mPurchaseData = new ArrayList<String>();
    private final ArrayList<String> mSignatures = new ArrayList<String>();
    private final ArrayList<String> mTokens = new ArrayList<String>();

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        mTokens.add(new JSONObject(purchaseData).getString("purchaseToken"));
        mPurchaseData.add(purchaseData);
        mSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 for every version and type, where the Play Store answers for each version and
        // type.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        // Ignores type and continuationToken, and leaves out the INAPP_PURCHASE_ITEM_LIST and
        // INAPP_CONTINUATION_TOKEN entries that the Play Store's answer also carries.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchaseData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int i = mTokens.indexOf(purchaseToken);
        if (i < 0) {
            return RESULT_ITEM_NOT_OWNED;
        }
        mTokens.remove(i);
        mPurchaseData.remove(i);
        mSignatures.remove(i);
        return RESULT_OK;
    }
}
