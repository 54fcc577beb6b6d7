/*
 * Wraps the Play Store billing service. startSetup binds to the service and reports whether in-app
 * billing is supported. After that, queryInventoryAsync, launchPurchaseFlow and consumeAsync each
 * run as the single async operation that mAsyncOperation allows at a time. Background results are
 * posted to the main thread through answer, which ends the operation before calling the listener.
 * The purchase flow instead ends in handleActivityResult, which the activity must call with its
 * results. disposeWhenFinished unbinds the service, deferring the unbind while an operation is
 * running.
 */
package com.bririrex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service (API version 3): setup, the owned
 * purchases, the purchase screen and consumption. A purchase counts only when its signature
 * verifies against the app's Base64 public key.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1000;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The application context is kept so the binding is not tied to one activity's lifetime.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Used to deliver async results on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the async operation in progress, or null when there is none. The async methods set
     * it through flagStartAsync and clear it through flagEndAsync.
     */
    private String mAsyncOperation;
    /**
     * Set when dispose is requested during an operation, so the unbind happens in flagEndAsync.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Request code and listener of the purchase screen awaiting its result. A null listener means
     * no purchase is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener is called once: from onServiceConnected once the service answers, or right away
     * when the bind itself fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays at BILLING_UNAVAILABLE when no service interface is obtained or the
                // support check throws.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (Exception e) {
                    logDebug("Billing support check failed: " + e);
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared. The connection stays registered, so
                // dispose still unbinds it.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // A false return means no service matched the billing intent. The connection is dropped so
        // dispose will not try to unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The flag is taken on the calling thread before the thread starts, so a second
        // overlapping call throws at once.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult r;
                try {
                    r = queryPurchases(inv);
                } catch (Exception e) {
                    // An exception from the query becomes an IABHELPER_ERROR result. The listener
                    // still receives whatever inventory was filled before the failure.
                    r = new IabResult(IABHELPER_ERROR, "Query failed: " + e);
                }
                final IabResult result = r;
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the owned purchases page by page until the continuation token is empty. Any non-OK
     * response code stops the query with that code.
     */
    private IabResult queryPurchases(Inventory inv) throws Exception {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Query failed");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read in parallel by index. A single purchase
            // failing verification fails the whole query, though the earlier purchases stay in
            // inv. For example, in a page of two where the second fails, inv keeps the first and
            // the result is IABHELPER_ERROR.
            for (int i = 0; i < data.size(); i++) {
                if (!verifyPurchase(data.get(i), signatures.get(i))) {
                    return new IabResult(IABHELPER_ERROR, "Signature verification failed");
                }
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Query done");
    }

    /**
     * On success, the operation stays flagged and the listener is kept until handleActivityResult
     * receives the screen's result. On any failure, the listener is told at once, on the caller's
     * thread.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // Stays IABHELPER_ERROR when getBuyIntent throws before a response code is read.
        int response = IABHELPER_ERROR;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored before the screen starts, so a result
                // can be matched to them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            logDebug("Purchase flow failed: " + e);
        }
        // Failure path: the pending listener is cleared and the operation ended before the
        // listener is called with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    /**
     * Returns false for other request codes, or when no purchase is pending, so the caller can
     * route the result elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The operation ends before the outcome is worked out, so the listener may start another
        // operation.
        flagEndAsync();
        Purchase purchase = null;
        // Null data is an error. A result with no RESPONSE_CODE extra counts as OK.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Any result code other than RESULT_OK is an error, whatever the data holds.
        if (resultCode != Activity.RESULT_OK) {
            response = IABHELPER_ERROR;
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                }
            } catch (JSONException e) {
                logDebug("Bad purchase data: " + purchaseData);
            }
            // Data that fails verification or does not parse leaves purchase null, which turns an
            // OK response into IABHELPER_ERROR. For example, RESULT_OK with data signed under
            // another key gives -1000 and a null purchase.
            response = purchase == null ? IABHELPER_ERROR : response;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase result " + resultCode), purchase);
        return true;
    }

    /**
     * Consumes by the purchase's token on a background thread. A thrown exception leaves
     * IABHELPER_ERROR as the result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response = IABHELPER_ERROR;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    logDebug("Consume failed: " + e);
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * While an operation is flagged, disposal is deferred and done by flagEndAsync when that
     * operation ends.
     */
    public void disposeWhenFinished() {
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Unbinds only when startSetup's bind succeeded. Clearing the fields means a later result for
     * an old purchase is no longer matched.
     */
    private void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * An empty key, data or signature never verifies, so with no key no purchase counts.
     * Otherwise, the Base64 key is read as an X.509 RSA public key, and the signature is checked
     * with SHA1withRSA over the UTF-8 bytes of the data. A malformed key or bad Base64 also gives
     * false.
     */
    private boolean verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The exception names both the refused operation and the one in progress.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(operation + ": " + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        logDebug("Starting " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending " + mAsyncOperation);
        // Cleared before a deferred dispose, so disposal and later operations start from an idle
        // state.
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    // answers on the main thread, once the async operation is flagged as ended
    private void answer(final Runnable listenerCall) {
        // flagEndAsync runs before the listener, so the listener can start the next operation, for
        // instance consuming a purchase it has just found, without being refused.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listenerCall.run();
            }
        });
    }

    /**
     * Debug lines are written only after enableDebugLogging(true).
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
