/*
 * Runs the game's integration end to end under Robolectric. It uses a Cocos2dx activity that
 * forwards its lifecycle, activity results and permission answers to GameSDKProxy, then makes the
 * calls the game's Lua makes. The test builds the activity, binds the billing intent to an
 * in-process Play Store service, initialises the SDK and starts a Google login. It then answers
 * the sign-in screen with an account, drains the main looper and destroys the activity, then
 * prints every text the Lua received from the log tag Lua.
 */
package com.bririrex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.util.IabHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The game's part, its Activity and a few calls as its Lua makes them: mvn -q -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * On create and on activity results the engine's own handling runs first and the proxy second;
     * on destroy the proxy goes first. This way GameSDKProxy only sees an activity that is created
     * and not yet destroyed.
     */
    public static class GameActivity extends Cocos2dxActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GameSDKProxy.onCreate(this);
        }

        @Override
        protected void onDestroy() {
            GameSDKProxy.onDestroy(this);
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            GameSDKProxy.onActivityResult(this, requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            GameSDKProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Test
    public void play() {
        // setup() drives create, start and resume, so GameSDKProxy.onCreate has already run before
        // the Lua calls below.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = game.get();
        // the device's Play Store
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE),
                new ComponentName(IabHelper.VENDING_PACKAGE, "Billing"), new PlayStoreBillingService(activity));

        // the game's Lua
        GameSDKProxy.initSDK("{\"signKey\":\"\",\"debugMode\":false,\"clientId\":\"client-1\",\"appId\":11,"
                + "\"verifyUrl\":\"http://localhost/verify\",\"igawBannerKey\":\"Ninza\"}", 1);
        // A Google login starts the sign-in screen for a result, and the next statement answers
        // that same request with the account extras, which come back through onActivityResult.
        GameSDKProxy.login("{\"loginType\":\"google\"}", 2);
        // the player picks an account on the sign-in screen
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra(GoogleSignInAccount.EXTRA_ID, "1001")
                        .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "token-1001")
                        .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Player"));
        // Runs the work queued on the main thread, so answers triggered by the login result go out
        // before the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // destroy() runs onDestroy, which hands the teardown to GameSDKProxy before the engine's
        // own.
        game.destroy();

        // Reads back each text that reached the Lua from log items tagged Lua, in the order they
        // were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            System.out.println("Lua <- " + item.msg);
        }
    }
}
