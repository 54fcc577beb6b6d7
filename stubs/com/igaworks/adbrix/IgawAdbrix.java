/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.adbrix;

import android.content.Context;
import android.util.Log;

import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

public class IgawAdbrix {

    private static final String TAG = "IgawAdbrix";

    public static void retention(String activityName) {
        Log.i(TAG, "retention " + activityName);
    }

    public static void firstTimeExperience(String activityName) {
        Log.i(TAG, "firstTimeExperience " + activityName);
    }

    public static void purchase(Context context, String orderId, IgawCommerceProductModel product,
                                IgawCommerce.IgawPaymentMethod paymentMethod) {
        Log.i(TAG, "purchase " + orderId + " " + product + " " + paymentMethod);
    }
}
