/*
 * Robolectric tests of GameSDKProxy as the game's Lua drives it: init, login, logout and exit,
 * payment, submitted data, permissions and expansion files. Each test reads the Lua answers back
 * from log items tagged Lua, and waits for background work by repeatedly draining the main looper.
 * Billing runs against an in-process Play Store service bound to the billing intent. Partner
 * reports go to a local HTTP server whose URL is set through reflection.
 */
package com.bririrex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.bririrex.util.IabHelper;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameSDKProxyTest {

    /**
     * The signKey is not a usable RSA key, so every signature check fails and no purchase can be
     * verified.
     */
    private static final String INIT = "{'signKey':'not-a-key','debugMode':true,'clientId':'c','appId':3,"
            + "'verifyUrl':'http://127.0.0.1:9/','igawBannerKey':'banner-1'}";
    /**
     * The extInfo value is itself a JSON string. The payment test expects it back unchanged as the
     * purchase screen's developerPayload.
     */
    private static final String PAY = "{'productId':'gem.60','productName':'Gems','roleId':'r1','amount':6.0,"
            + "'extInfo':'{\"amount\":\"6\"}'}";
    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // A plain Cocos2dxActivity is used, so GameSDKProxy.onCreate is called directly instead of
        // from an activity subclass.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        shadow = shadowOf(activity);
        GameSDKProxy.onCreate(activity);
    }

    /** The last text that a Lua function (id or global name) received. */
    private static JSONObject lua(Object function) throws Exception {
        // Returns the JSON of the last log item for that function, or null if none. The ": "
        // suffix in the match keeps id 1 from matching id 10. The text after the first space is
        // parsed, so a function name that contains a space would not parse.
        JSONObject last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            if (item.msg.startsWith(function + ": ")) {
                last = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            }
        }
        return last;
    }

    private static boolean logged(String text) {
        // Matches the text anywhere in any log message, under any tag.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds in all. Each round drains the main
     * looper so that handler posts from background threads get delivered.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Routes the billing bind intent to a fresh in-process store, so IabHelper's bindService
     * succeeds.
     */
    private PlayStoreBillingService registerPlayStore() {
        PlayStoreBillingService store = new PlayStoreBillingService(activity);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE),
                new ComponentName(IabHelper.VENDING_PACKAGE, "Billing"), store);
        return store;
    }

    private static String tipShown() {
        // Reads the message of the newest alert dialog. It throws if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Checks the engine preference flags and the EnterGame event written by onCreate. It then
     * checks that, after onDestroy, a purchase screen result arriving late sends nothing to the
     * pay function id 1.
     */
    @Test
    public void onCreateKeepsEngineFlagsAndOnDestroyDropsBilling() throws Exception {
        assertTrue(activity.getSharedPreferences("Cocos2dxPrefsFile", 0).getBoolean("support_back", false));
        assertFalse(activity.getSharedPreferences("Cocos2dxPrefsFile", 0).getBoolean("support_account_center", true));
        assertTrue(logged("retention EnterGame"));
        registerPlayStore();
        GameSDKProxy.pay(PAY, 1);
        await(() -> shadow.getLastIntentSenderRequest() != null);
        GameSDKProxy.onDestroy(activity);
        GameSDKProxy.onActivityResult(activity, 10001, Activity.RESULT_CANCELED, null);
        assertNull(lua(1));
    }

    /**
     * A good config answers the global onInitResult with code 0 and requests the popup for the
     * banner key. Broken JSON is answered on the given function id with code 1.
     */
    @Test
    public void initSdkAnswersOnInitResultOrTheFunctionOnBadJson() throws Exception {
        GameSDKProxy.initSDK(INIT, 2);
        assertEquals(0, lua("onInitResult").getInt("code"));
        assertTrue(logged("requestPopupResource") && logged("showPopUp banner-1"));
        GameSDKProxy.initSDK("{", 3);
        assertEquals(1, lua(3).getInt("code"));
    }

    /**
     * Broken JSON fails through onLoginResult. A Google login asks for result code 9001, and the
     * answered account becomes userId, token, name and an extInfo uid. A cancelled screen gives
     * code 1.
     */
    @Test
    public void googleLoginSendsTheAccountOrFails() throws Exception {
        GameSDKProxy.login("{", 4);
        assertEquals(1, lua("onLoginResult").getInt("code"));
        GameSDKProxy.login("{'loginType':'google'}", 4);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        GameSDKProxy.onActivityResult(activity, 9001, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "g-7").putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "id-tok")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Kim"));
        JSONObject result = lua("onLoginResult");
        assertEquals(0, result.getInt("code"));
        assertEquals("g-7", result.getString("userId"));
        assertEquals("id-tok", result.getString("token"));
        assertEquals("Kim", result.getString("name"));
        assertEquals("google", result.getString("loginType"));
        assertEquals("g-7", new JSONObject(result.getString("extInfo")).getString("uid"));
        GameSDKProxy.onActivityResult(activity, 9001, Activity.RESULT_CANCELED, null);
        assertEquals(1, lua("onLoginResult").getInt("code"));
    }

    /**
     * The Facebook screen's own request code is passed back, so the test does not depend on its
     * value. The user id and token extras become userId and token.
     */
    @Test
    public void facebookLoginSendsTheUserOrFailsOnCancel() throws Exception {
        GameSDKProxy.login("{'loginType':'facebook'}", 5);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        GameSDKProxy.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-9").putExtra(LoginManager.EXTRA_TOKEN, "fb-tok"));
        JSONObject result = lua("onLoginResult");
        assertEquals(0, result.getInt("code"));
        assertEquals("fb-9", result.getString("userId"));
        assertEquals("fb-tok", result.getString("token"));
        GameSDKProxy.onActivityResult(activity, screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, lua("onLoginResult").getInt("code"));
    }

    /**
     * BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2, so the exit dialog answers ids 5 and 4.
     * Confirming gives code 0 and dismissing gives code 1. Looper idling lets the click's answer
     * be delivered.
     */
    @Test
    public void logoutAndExitDialog() throws Exception {
        GameSDKProxy.logout("{}", 0);
        assertEquals(0, lua("onLogoutResult").getInt("code"));
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            GameSDKProxy.onBackPressed("{}", 6 + button);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 0 : 1, lua(6 + button).getInt("code"));
        }
    }

    /**
     * With RESULT_CANCELED as 0 and RESULT_OK as -1, the ids are 10 and 9. The cancelled screen
     * fails through the result code check. The OK screen fails because the not-a-key signKey makes
     * verification false. The loop compares by reference to wait for each new screen request.
     */
    @Test
    public void payLaunchesThePurchaseScreenAndFailsUnverifiedResults() throws Exception {
        registerPlayStore();
        GameSDKProxy.initSDK(INIT, 2);
        Intent unsigned = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{'productId':'gem.60'}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2ln");
        for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ShadowActivity.IntentSenderRequest before = shadow.getLastIntentSenderRequest();
            GameSDKProxy.pay(PAY, 10 + resultCode);
            await(() -> shadow.getLastIntentSenderRequest() != before);
            ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
            Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
            assertEquals(10001, request.requestCode);
            assertEquals("gem.60", screen.getStringExtra("sku"));
            assertEquals("{\"amount\":\"6\"}", screen.getStringExtra("developerPayload"));
            assertTrue(logged("purchase r1-gem.60-"));
            GameSDKProxy.onActivityResult(activity, 10001, resultCode, unsigned);
            assertEquals(1, lua(10 + resultCode).getInt("code"));
        }
    }

    /**
     * With no store registered, pay shows the setup-failure tip. Once a store owns a purchase
     * whose signature cannot verify, the inventory query fails and a second tip is shown. Broken
     * pay JSON answers code 1 on its id.
     */
    @Test
    public void payShowsTheTipWhenBillingFails() throws Exception {
        GameSDKProxy.initSDK(INIT, 2);
        GameSDKProxy.pay(PAY, 20);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(tipShown().startsWith("Google Play 초기화 실패"));
        registerPlayStore().addOwnedPurchase("{'productId':'gem.60','purchaseToken':'t'}", "c2ln");
        GameSDKProxy.pay(PAY, 21);
        await(() -> tipShown().startsWith("상품 정보 조회에 실패"));
        GameSDKProxy.pay("{", 22);
        assertEquals(1, lua(22).getInt("code"));
    }

    @Test
    public void submitDataTracksEachStateTag() throws Exception {
        // Each stateTag value gives a different tracking event. The role fields are appended with
        // the tag, then closed.
        String role = "{'roleLevel':'12','serverName':'S1','chapter':'4','guideStep':'7','roleId':'r1',"
                + "'roleName':'Kim Lee','serverId':'s9','stateTag':";
        for (int tag : new int[] {0, 3, 5, 11, 12}) {
            GameSDKProxy.submitData(role + tag + "}");
        }
        for (String event : new String[] {"af_complete_registration", "firstTimeExperience CharacterCreate",
                "af_level_achieved {af_level=12}", "retention LevelUp12", "serverId = s9 serverName = S1",
                "retention FinishChapter4", "retention GuideStep7"}) {
            assertTrue(event, logged(event));
        }

        // Port 0 lets the system pick a free port. The one-element array lets the handler lambda
        // record the request it saw.
        HttpServer partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] query = new String[1];
        partner.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().toString();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        partner.start();
        // The report URL is a private static field, so it is pointed at the local server through
        // reflection.
        Field url = GameSDKProxy.class.getDeclaredField("chaplinUrl");
        url.setAccessible(true);
        url.set(null, "http://127.0.0.1:" + partner.getAddress().getPort() + "/");
        try {
            GameSDKProxy.submitData(role + "1}");
            await(() -> query[0] != null);
        } finally {
            partner.stop(0);
        }
        assertTrue(logged("af_login") && logged("retention LoginGame"));
        // The member report is a GET with query parameters. The space in the role name is sent as
        // +.
        assertTrue(query[0].startsWith("/MemberC?uid=r1&user_email="));
        assertTrue(query[0].contains("&server_id=s9&") && query[0].contains("&user_nick=Kim+Lee&"));
    }

    /**
     * A denied answer gives code 1 and a granted one code 0. Once the permission is already
     * granted, the answer comes at once with code 0 and no new request.
     */
    @Test
    public void checkPermissionAsksAndAnswers() throws Exception {
        String permission = "android.permission.READ_PHONE_STATE";
        GameSDKProxy.checkPermission(permission, 30);
        assertEquals(permission, shadow.getLastRequestedPermission().requestedPermissions[0]);
        GameSDKProxy.onRequestPermissionsResult(1, new String[] {permission}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, lua(30).getInt("code"));
        GameSDKProxy.checkPermission(permission, 31);
        GameSDKProxy.onRequestPermissionsResult(1, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, lua(31).getInt("code"));
        shadowOf(activity.getApplication()).grantPermissions(permission);
        GameSDKProxy.checkPermission(permission, 32);
        assertEquals(0, lua(32).getInt("code"));
    }

    @Test
    public void expansionFileIsFoundAndUnzipped() throws Exception {
        // With no expansion file yet, unzip answers code 1 and delivery reports exist false.
        GameSDKProxy.startUnZip(activity.getFilesDir().getPath(), 40);
        assertEquals(1, lua(40).getInt("code"));
        GameSDKProxy.expansionFilesDelivered(41);
        assertFalse(lua(41).getBoolean("exist"));

        // The main expansion file uses version code 1, matching LuaHelper.EXPANSION_VERSION_CODE.
        // Each entry holds its own name as content.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.bririrex.sdk/main.1.com.bririrex.sdk.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String name : new String[] {"res/a.txt", "res/img/b.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        GameSDKProxy.expansionFilesDelivered(42);
        assertTrue(lua(42).getBoolean("exist"));

        File out = new File(activity.getFilesDir(), "unzip");
        GameSDKProxy.startUnZip(out.getPath(), 43);
        await(() -> lua(43) != null && lua(43).getInt("code") == 0);
        // The entries hold 9 and 13 bytes, so the total is 22 and the first progress message
        // reports 9 of 22.
        assertTrue(logged("43: {\"progress\":9,\"max\":22,\"code\":4}"));
        assertEquals("res/img/b.txt", new String(Files.readAllBytes(new File(out, "res/img/b.txt").toPath())));

        // deleteFile removes the whole output tree, nested folders included.
        assertTrue(GameSDKProxy.deleteFile(out));
        assertFalse(out.exists());
    }

    @Test
    public void base64AndVersionCode() {
        // Checks that getBase64 encodes the given text, and that getVersionCode gives the manifest
        // version code as a string.
        assertEquals("YWJj", GameSDKProxy.getBase64("abc"));
        assertEquals("1", GameSDKProxy.getVersionCode(activity));
    }
}
