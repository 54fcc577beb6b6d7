/*
 * Bridges a Cocos2d-x Lua game to Android services. It keeps static state set by the main activity
 * and by Lua calls, and answers Lua either through a function id passed in or through fixed global
 * functions such as onInitResult and onLoginResult. onCreate must run first, because every entry
 * point uses the stored activity. Login goes through Google or Facebook and ends in
 * onActivityResult or the Facebook callback. Payment runs from pay through queryPurchase, an
 * inventory query, buyProduct or verifyPurchase, server verification, consumption and a report to
 * a partner endpoint; analytics events, runtime permission checks and unpacking of the main
 * expansion file are forwarded too.
 */
package com.bririrex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.vending.expansion.downloader.Helpers;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductAttrModel;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.bririrex.util.HttpUtils;
import com.bririrex.util.IabHelper;
import com.bririrex.util.IabResult;
import com.bririrex.util.Inventory;
import com.bririrex.util.PayUtil;
import com.bririrex.util.Purchase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKProxy {

    /**
     * Result codes sent to Lua in the "code" field; CODE_WAIT marks an intermediate progress
     * update rather than a final answer.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_CANCEL = 2;
    public static final int CODE_WAIT = 4;
    private static final int CREATE_SUCCESS_RESPONSE_CODE = 0;


    public static final String GOOGLE= "google";
    public static final String FACEBOOK = "facebook";

    public static final String TAG = "GameSDKProxy";
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell sign-in results
     * from billing results; they must not clash with other request codes the activity uses.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_INAPP_PAY = 10001;
    /**
     * Set once in onCreate and used by every method here to post to the UI thread and to start
     * activities; a call that arrives before onCreate fails on it.
     */
    private static Activity sAppActivity = null;

    // google登陆参数
    private static GoogleSignInClient mGoogleSignInClient;

    // facebook登陆参数
    private static CallbackManager fbLoginCb;

    // 游戏相关数据
    private static String clientId = "";
    /**
     * Defaults until initSDK or login overwrite them; appId, userId and loginType are sent with
     * every purchase verification, and verifyUrl and signKey drive the billing path.
     */
    private static int appId = 11;
    private static String userId = "";
    private static String loginType = "";
    private static String verifyUrl = "";
    private static String signKey = "";
    /**
     * Pending purchase: pay sets both fields and the purchase-finished listener clears them.
     * isPaying reads both to decide whether inventory results belong to a new purchase or to
     * leftover purchases.
     */
    private static JSONObject curPayParams;
    private static String curPayId = "";
    /**
     * Lua function ids for one-shot callbacks. A value of 0 means nobody is waiting, and the
     * senders set the id back to 0 after a final answer so a late event cannot call Lua twice.
     */
    private static int payCallBackHandler = 0;
    private static int exitCallBackHandler = 0;
    private static int permissionCallBackHandler = 0;
    private static int unzipCallBackHandler = 0;
    /**
     * Must be called from the activity's onCreate before any Lua call arrives. It stores the
     * activity, publishes two flags that Lua reads through Cocos2dxHelper, and records the
     * retention event for entering the game.
     */
    public static void onCreate(Activity activity) {
        sAppActivity = activity;
        Cocos2dxHelper.setBoolForKey("support_back",true);
        Cocos2dxHelper.setBoolForKey("support_account_center",false);
        IgawAdbrix.retention("EnterGame");
    }


    /**
     * Releases the billing helper so that no pending billing callback acts on a destroyed
     * activity.
     */
    public static void onDestroy(Activity activity) {
        disposePay();
    }
    
    public static void onPause(Activity activity) {
    }


    public static void onResume(Activity activity) {

    }


    public static void onStart(Activity activity) {
    }


    public static void onStop(Activity activity) {

    }


    public static void onRestart(Activity activity) {

    }
    
	/**
	 * NO_WRAP keeps the encoded text free of line breaks so it fits in a single-line parameter;
	 * the bytes come from the platform default charset.
	 */
	public static String getBase64(String str) {
		return new String(Base64.encode(str.getBytes(), Base64.NO_WRAP));
	}


    /**
     * Every key read below is required: if signKey, debugMode, clientId, appId, verifyUrl or
     * igawBannerKey is missing, JSONException is thrown and the failure goes to functionId.
     * Success is reported through the global onInitResult instead. debugMode is read only to
     * enforce its presence.
     */
    public static void initSDK(final String params, int functionId) {

        // The work is posted to the UI thread, which the popup and the activity calls inside need.
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(params);
                    signKey = obj.getString("signKey");
                    obj.getBoolean("debugMode");
                    clientId = obj.getString("clientId");
                    appId = obj.getInt("appId");
                    verifyUrl = obj.getString("verifyUrl");
                    igawBannerKey = obj.getString("igawBannerKey");
                    // The popup is shown once the resource request answers, whatever the boolean
                    // reports, using the banner key just read.
                    IgawLiveOps.requestPopupResource(sAppActivity, new LiveOpsPopupResourceEventListener() {
                        @Override
                        public void onReceiveResource(boolean b) {
                            Log.d("liveops", "isReceivePopupResource? :: "+b);
                            IgawLiveOps.showPopUp(sAppActivity, igawBannerKey, null);
                        }
                    });
                    // Phone number and IP address are kept for the partner reports sent by
                    // chaplinUserInfo and chaplinPay; until this point they hold "unknow".
                    userTel = CommonUtil.getTelephon(sAppActivity);
                    loginIp = CommonUtil.getIPAddress(sAppActivity);
                    Log.i(TAG, "xxxxx==userTel : "+userTel);
                    Log.i(TAG, "xxxxx==loginIp : "+loginIp);
                    sgInitSuccess();
                }catch (JSONException e){
                    e.printStackTrace();
                    LuaTable table = new LuaTable();
                    table.add("code", CODE_FAIL);
                    table.add("msg", "初始化失败");
                    Log.i(TAG, "initSDK : " + CODE_FAIL);
                    LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                }
            }
        });
    }


    /**
     * Starts the chosen sign-in. The result never comes back through functionId; it arrives at
     * onLoginResult through sgLoginSuccess or sgLoginFail. An unknown loginType starts nothing and
     * reports nothing.
     */
    public static void login(final String params, int functionId) {

        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(params);
                    String lt = json.getString("loginType");
                    switch (lt) {
                        case GOOGLE :
                            doGoogleLogin();
                            break;
                        case FACEBOOK :
                            doFaceBookLogin();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgLoginFail();
                }
            }
        });

    }

    /**
     * 谷歌登陆
     */
    private static void doGoogleLogin() {
        // loginType is set before the sign-in screen opens because onActivityResult and later
        // verification requests read it.
        loginType = "google";
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(sAppActivity, gso);
        Intent intent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in onActivityResult under RC_SIGN_IN, so the activity must forward
        // its results there.
        sAppActivity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * facebook登陆
     */
    private static void doFaceBookLogin() {

        loginType = "facebook";
        // A fresh CallbackManager is made for each attempt; onActivityResult passes activity
        // results to it only while loginType is "facebook".
        fbLoginCb = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbLoginCb,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success is reported to Lua at once with the access token. email holds
                        // the token at first and is replaced only when the later Graph request
                        // returns an email, so a partner report sent before then carries the
                        // token.
                        userId = loginResult.getAccessToken().getUserId() + "";
                        String token = loginResult.getAccessToken()
                                .getToken() + "";
                        sgLoginSuccess(token, "");
                        email =  token;
                        GraphRequest request = new GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/me?fields=name,email",
                                null,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        JSONObject json = response.getJSONObject();
                                        // A failed Graph request leaves email holding the token.
                                        if (json == null) {
                                            return;
                                        }
                                        try {
                                            // With only public_profile requested, the response may
                                            // lack an email field; getString then throws and email
                                            // keeps the token.
                                            email = json.getString("email");// 获取Facebook用户的Email
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        );
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        sgLoginFail();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // For an authorization error while a token is still cached, the session is
                        // logged out and the whole login restarts with a new CallbackManager; any
                        // other error is reported as a login failure.
                        if (exception instanceof FacebookAuthorizationException) {

                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                doFaceBookLogin();
                            }
                        } else {
                            sgLoginFail();
                        }
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(sAppActivity,
                Arrays.asList("public_profile"));
    }


    /**
     * Logout needs no SDK call: it always reports success to the global onLogoutResult and ignores
     * both arguments.
     */
    public static void logout(final String params, int functionId) {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "游戏完全退出");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLogoutResult");
    }


    /**
     * The callback id is kept in payCallBackHandler because the answer comes much later, from
     * sgPaySuccess or sgPayFail. If params is not JSON or lacks productId, the failure goes at
     * once to functionId.
     */
    public static void pay(final String params, int functionId) {
        Log.i(TAG, "pay by loginType : " + loginType);
        GameSDKProxy.payCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameSDKProxy.curPayParams = new JSONObject(params);
                    GameSDKProxy.curPayId = GameSDKProxy.curPayParams.getString("productId");
                    // Each purchase builds a new billing helper; queryPurchase checks owned items
                    // before buying.
                    queryPurchase();
                } catch (JSONException e) {
                    e.printStackTrace();
                    LuaTable table = new LuaTable();
                    table.add("code", CODE_FAIL);
                    table.add("msg", "支付失败");
                    LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                }
            }
        });

    }


    public static void showAccountCenter(final String params, int functionId) {

    }


    /**
     * Shows an exit confirmation. Cancelling sends CODE_FAIL and confirming sends CODE_SUCCESS to
     * functionId; the actual exit is left to Lua.
     */
    public static void onBackPressed(final String params, int functionId) {
        GameSDKProxy.exitCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IgawCommon.protectSessionTracking(sAppActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(sAppActivity);
                builder.setTitle("提示");
                builder.setMessage("确定是否退出游戏？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuaTable table = new LuaTable();
                        table.add("code", CODE_FAIL);
                        table.add("msg", "取消退出游戏");
                        LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuaTable table = new LuaTable();
                        table.add("code", CODE_SUCCESS);
                        table.add("msg", "Android退出游戏");
                        LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                    }
                });
                builder.create().show();
            }
        });


    }


    /**
     * Lua reports game progress here. roleId, roleName and serverId are stored for the partner
     * reports, and stateTag selects which analytics event, if any, is sent.
     */
    public static void submitData(final String params) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(params);
                    // These four keys are required even for tags that ignore them; if one is
                    // missing, the method throws before any event is sent and before the role
                    // fields are updated.
                    String roleLevel = json.getString("roleLevel");
                    String serverName = json.getString("serverName");
                    String chapter = json.getString("chapter");
                    String guideStep = json.getString("guideStep");
                    roleId = json.getString("roleId");
                    roleName = json.getString("roleName");
                    serverId = json.getString("serverId");
                    // Without stateTag the value stays -1, which matches no branch, so only the
                    // role fields change.
                    int stateTag = -1;
                    if( json.has("stateTag") ){
                        stateTag = json.getInt("stateTag");
                    }
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    // Example: {"stateTag":3,"roleLevel":"12",...} sends af_level_achieved with
                    // af_level "12" and the retention event "LevelUp12".
                    if( stateTag  == 0 ) {
                        eventValue.put("af_registration_method", "registration_method");
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "af_complete_registration", eventValue);
                        IgawAdbrix.firstTimeExperience("CharacterCreate");
                    }else if(stateTag ==1){
                        eventValue = new HashMap<String, Object>();
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "af_login", eventValue);
                        IgawAdbrix.retention("LoginGame");
                        // Tag 1 also sends the user profile to the partner endpoint, using the
                        // role fields stored just above.
                        chaplinUserInfo();
                    }else if( stateTag  == 3 ) {
                        eventValue.put("af_level", roleLevel);
                        AppsFlyerLib.getInstance().trackEvent(sAppActivity, "af_level_achieved", eventValue);
                        IgawAdbrix.retention("LevelUp" + roleLevel);
                    }else if( stateTag  == 5 ) {
                        //选择服务器
                        IgawAdbrix.retention("SelectServer:serverId = " + serverId + " serverName = " + serverName);
                    }else if( stateTag  == 6 ) {
                    }else if( stateTag  == 7 ) {
                    }else if( stateTag  == 8 ) {
                        IgawAdbrix.retention("FirstVideoFinish");
                    }else if( stateTag  == 9 ) {
                        IgawAdbrix.retention("ExperienceBattleOver");
                    }else if( stateTag  == 10 ) {
                        IgawAdbrix.retention("FilmsVideoFinish");
                    }else if( stateTag  == 11 ) {
                        //章节结束
                        IgawAdbrix.retention("FinishChapter" + chapter);
                    }else if( stateTag  == 12 ) {
                        IgawAdbrix.retention("GuideStep"+guideStep);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Must be forwarded from the activity's onRequestPermissionsResult. Only the first grant
     * result is read, because checkPermission asks for one permission. An empty array, which the
     * platform gives when the request is interrupted, counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionResult(true);
        } else {
            permissionResult(false);
        }
    }

    /**
     * text is the permission name. Below API 23, permissions are granted at install, so success is
     * reported at once. Otherwise an ungranted permission opens the system dialog, and the answer
     * arrives later through onRequestPermissionsResult.
     */
    public static void checkPermission(final String text, int functionId) {

        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored inside the runnable, before any branch that can call permissionResult.
                GameSDKProxy.permissionCallBackHandler = functionId;
                Log.d(TAG, "checkPermission"+text);
                if (Build.VERSION.SDK_INT < 23){
                    permissionResult(true);

                } else if (ContextCompat.checkSelfPermission(sAppActivity,text)
                        !=PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is not checked on the way back; any permission result is
                    // taken as the answer to the pending check.
                    ActivityCompat.requestPermissions( sAppActivity,
                            new String[]{text}, 1);
                } else {
                    permissionResult(true);
                }
            }
        });

    }

    /**
     * One-shot: sends the result only if a check is pending, then clears the id, so a second
     * result with no pending check is dropped.
     */
    public static void permissionResult(boolean success) {
        if (GameSDKProxy.permissionCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            if( success ){
                table.add("code", CODE_SUCCESS);
            }else{
                table.add("code", CODE_FAIL);
            }
            Log.d(TAG, "permissionResult"+success);
            LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy
                    .permissionCallBackHandler);
            GameSDKProxy.permissionCallBackHandler = 0;
        }
    }

    /**
     * Returns the installed versionCode as text, or "1" if the package lookup fails;
     * expansionFilesDelivered uses it to build the expected expansion file name.
     */
    public static String getVersionCode(Context ctx) {
        String versionCode = "1";
        // 获取packagemanager的实例
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Reports only whether the main expansion file for the installed version code is present, as a
     * table with "exist"; nothing is downloaded. A functionId of 0 skips the callback.
     */
    public static void expansionFilesDelivered(int functionId) {

        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 检查主扩展包是否存在并回调给Lua
                String fileName = Helpers.getExpansionAPKFileName(
                        sAppActivity,
                        true,
                        getVersionCode(sAppActivity));
                String mainFilename = Helpers.generateSaveFileName(
                        sAppActivity, fileName);
                File mainFile = new File(mainFilename);
                final boolean expExist = mainFile.exists();
                if( functionId != 0 ){
                    LuaTable table = new LuaTable();
                    table.add("exist", expExist);
                    LuaHelper.callLuaRetainFunctionWithString(table.toString(), functionId);

                }
            }
        });

    }

    /**
     * Handler given to every ZipExtractorTask started by startUnZip.
     */
    private static ZipExtractorHandler zipHandler = new ZipExtractorHandler();

    /**
     * Final unzip result, with progress and max fixed at 100. If onProgress already sent the
     * completed result, the id is 0 and this sends nothing, so Lua gets a single final answer.
     */
    public static void onFinish(Boolean isSuccessful) {

        LuaTable table = new LuaTable();
        if (isSuccessful) {
            table.add("code", CODE_SUCCESS);
        } else {
            table.add("code", CODE_FAIL);
        }
        table.add("progress", 100);
        table.add("max", 100);
        if (GameSDKProxy.unzipCallBackHandler != 0) {
            LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy.unzipCallBackHandler);
            GameSDKProxy.unzipCallBackHandler = 0;
        }

    }

    /**
     * Example: max 200 and progress 150 send CODE_WAIT through the retain call and keep the id;
     * progress 200 sends CODE_SUCCESS through the plain call and clears the id.
     */
    public static void onProgress(int max, int progress) {
        if (GameSDKProxy.unzipCallBackHandler != 0) {
            LuaTable table = new LuaTable();
            table.add("progress", progress);
            table.add("max", max);
            if( max == progress ){
                table.add("code", CODE_SUCCESS);
                LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy.unzipCallBackHandler);
                GameSDKProxy.unzipCallBackHandler = 0;
            }else{
                table.add("code", CODE_WAIT);
                LuaHelper.callLuaRetainFunctionWithString(table.toString(), GameSDKProxy.unzipCallBackHandler);
            }
        }
    }
    /**
     * Deletes a file, or a directory tree depth first because a directory can only be removed once
     * empty. Returns false when the path does not exist; otherwise returns the result of deleting
     * the top entry, and results for children are ignored.
     */
    public static boolean deleteFile(File file) {
        if(!file.exists()) {
            return false;
        }
        if(file.isFile()) {
            return file.delete();
        }
        for(File f : file.listFiles()) {
            deleteFile(f);
        }
        return file.delete();
    }
    /**
     * The file name comes from LuaHelper.EXPANSION_VERSION_CODE rather than from the installed
     * versionCode used by expansionFilesDelivered.
     */
    public static void startUnZip(final String unzipPath, int functionId) {
        GameSDKProxy.unzipCallBackHandler = functionId;

        String fileName = LuaHelper.getExpansionAPKFileName(
                true,
                LuaHelper.EXPANSION_VERSION_CODE);
        String mainFilename = LuaHelper.generateSaveFileName(fileName);
        File mainFile = new File(mainFilename);
        final boolean expExist = mainFile.exists();

        if (expExist) {
            String zipPath = LuaHelper.generateSaveFileName(fileName);
            ZipExtractorTask task = new ZipExtractorTask(
                    zipPath,
                    unzipPath,
                    true,
                    zipHandler);
            task.execute();
        } else {
            // A missing file ends the request at once with CODE_FAIL and progress 0 of 0.
            if( GameSDKProxy.unzipCallBackHandler != 0 ){
                LuaTable table = new LuaTable();
                table.add("code", CODE_FAIL);
                table.add("progress", 0);
                table.add("max", 0);
                LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy.unzipCallBackHandler);
                GameSDKProxy.unzipCallBackHandler = 0;
            }

        }
    }


    /**
     * Korean notice dialog whose only button closes it; used for billing errors that are not sent
     * to Lua.
     */
    private static void showTips(String tips){
        AlertDialog.Builder builder = new AlertDialog.Builder(sAppActivity);
        builder.setTitle("알림");
        builder.setMessage(tips);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    private static IabHelper mHelper;
    /**
     * True while a purchase started by pay is waiting: pay sets both fields and the
     * purchase-finished listener clears them. After login, with no purchase pending, it is false.
     */
    private static Boolean isPaying(){
        if( GameSDKProxy.curPayId != "" && GameSDKProxy.curPayParams != null ){
            return true;
        }else{
            return false;
        }

    }
    /**
     * Each call builds a new IabHelper with signKey, replacing the field, and after setup queries
     * the inventory; mGotInventoryListener decides what happens next. pay calls it for a new
     * purchase, and sgLoginSuccess calls it to settle purchases left unconsumed.
     */
    private static void queryPurchase() {
        mHelper = new IabHelper(sAppActivity, signKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure shows a notice only while a purchase is pending; no pay callback
                // reaches Lua on this path.
                if (!result.isSuccess() || mHelper == null) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    if( isPaying() ){
                        showTips("Google Play 초기화 실패하였습니다. 디바이스 계정을 확인해 주세요. ");
                    }
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                // mHelper is null once disposePay has run, so a result arriving after disposal is
                // dropped.
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    Log.d(TAG, "Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        showTips("상품 정보 조회에 실패하였습니다. 로그아웃 후 다시 시도해 주세요.");

                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");
                    // With a purchase pending, an owned but unconsumed copy of the same product is
                    // verified and consumed first, and consuming it then launches the new purchase
                    // from mConsumeFinishedListener. Without one, every owned purchase is
                    // verified, which settles purchases left unconsumed in an earlier session.
                    if( isPaying() ){
                        if( inventory.hasPurchase(curPayId) ){
                            Purchase premiumPurchase = inventory.getPurchase(curPayId);
                            verifyPurchase(premiumPurchase);
                        }else{
                            buyProduct();
                        }
                    }else{
                        List<Purchase> purchases = inventory.getAllPurchases();
                        for (int i = 0; i < purchases.size(); i++) {
                            Purchase purchase = purchases.get(i);
                            System.out.println(purchase);
                            verifyPurchase(purchase);
                        }

                    }
                }
            };

    /**
     * Called when the purchase flow finishes; successful purchases are sent for verification.
     */
    static private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                // The pending fields are cleared first, so after verification and consumption
                // isPaying is false and mConsumeFinishedListener disposes the helper instead of
                // buying again. A failed or cancelled flow goes to sgPayFail.
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                    GameSDKProxy.curPayId = "";
                    GameSDKProxy.curPayParams = null;
                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        sgPayFail();
                        return;
                    }


                    Log.d(TAG, "Purchase successful.");

                    verifyPurchase(purchase);
                }
            };

    /**
     * Reads productName, productId, roleId, amount and extInfo from the pending params; a missing
     * key fails the payment. extInfo goes to Google Play as the developer payload, and chaplinPay
     * later reads "amount" from it, so it should be JSON with that key.
     */
    private static void buyProduct() {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    String productName = GameSDKProxy.curPayParams.getString("productName");
                    String productId = GameSDKProxy.curPayParams.getString("productId");
                    String roleId = GameSDKProxy.curPayParams.getString("roleId");
                    double amount = GameSDKProxy.curPayParams.getDouble("amount");
                    String ext = GameSDKProxy.curPayParams.getString("extInfo");
                    // Analytics order id: roleId "r1", productId "gem100" and a clock of 123456 ms
                    // give "r1-gem100-123456".
                    String orderId = roleId+"-"+productId+"-"+System.currentTimeMillis();
                    try {
                        // The flow's result reaches the activity under RC_INAPP_PAY;
                        // onActivityResult hands it to mHelper, which calls
                        // mPurchaseFinishedListener.
                        mHelper.launchPurchaseFlow(sAppActivity, productId,
                                RC_INAPP_PAY,
                                mPurchaseFinishedListener, ext);

                        HashMap<String, String> attr = new HashMap<String, String>();
                        attr.put("att1", "value1");

                        // productAttr 设置商品属性 productCategory 设置商品分类。
                        IgawCommerceProductAttrModel productAttrModel = new IgawCommerceProductAttrModel(attr);

                        // The purchase event is recorded right after the flow is launched, before
                        // the user confirms, with the amount in KRW.
                        IgawAdbrix.purchase(
                                sAppActivity,
                                orderId,
                                IgawCommerceProductModel.create(
                                        productId,
                                        productName,
                                        amount,
                                        0.0,
                                        1,
                                        IgawCommerce.Currency.KR_KRW,
                                        IgawCommerceProductCategoryModel.create("cat1"),
                                        productAttrModel
                                ),
                                IgawCommerce.IgawPaymentMethod.MobilePayment
                        );


        }catch (IabHelper.IabAsyncInProgressException e)
        {
            // If another billing call is still running, the helper refuses the flow; that is
            // reported as a payment failure, which also disposes the helper.
            sgPayFail();
        return;
        }
        }catch (JSONException e){
        e.printStackTrace();
        sgPayFail();
        }
        }
        });


    }

    /**
     * Sends the purchase, with userId, appId and loginType, to verifyUrl; the server's answer
     * decides consumption in verifyResult. A network error is only logged, so the purchase stays
     * owned and is verified again by a later inventory query. An exception thrown by post itself
     * fails the payment.
     */
    private static void verifyPurchase(final Purchase purchase) {
        String params = PayUtil.getVerifyInfo(userId, purchase, appId, loginType );

        try {
            HttpUtils.post(verifyUrl, params, new HttpUtils.HttpCallbackListener() {
                @Override
                public void onFinish(String response) {

                    try {
                        // The response must be JSON with an "err" key; otherwise the exception is
                        // logged and nothing else happens.
                        JSONObject resultJson = new JSONObject(response);
                        Object err = resultJson.get("err");
                        System.out.println(err);
                        verifyResult(err, purchase);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            sgPayFail();
        }
    }

    /**
     * Only a numeric 0 in err counts as success, because JSONObject yields an Integer for it and
     * equals compares type and value; a string "0" fails. On success the purchase is consumed and
     * Lua is answered before consumption finishes.
     */
    private static void verifyResult(Object err, Purchase purchase) {
        if ( err.equals(0) ) {
            consume(purchase);
            sgPaySuccess();
        }else{
            sgPayFail();
        }
    }

    /**
     * Consumption lets the same product be bought again; its outcome goes to
     * mConsumeFinishedListener.
     */
    private static void consume(Purchase purchase) {

        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            sgPayFail();
            Log.d(TAG, "Error consuming gas. Another async operation in progress.");
        }
    }
    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On success the payment is reported to the partner endpoint. If a purchase is still
            // pending, which happens when an older copy of the same product was settled first, it
            // is launched now; otherwise the helper is disposed.
            if (result.isSuccess()) {
                // report the payment, then continue a pending purchase if there is one
                chaplinPay(purchase);
                if( isPaying() ){
                    buyProduct();
                }else{
                    disposePay();
                }

                Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                // handle error
                disposePay();
                Log.d(TAG, "Consumption fail.");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };


    /**
     * disposeWhenFinished lets a running async billing call finish before release. Clearing
     * mHelper at once makes every listener above drop later results.
     */
    private static void disposePay(){
        if (mHelper != null ){
            mHelper.disposeWhenFinished();

        }
        mHelper = null;
    }
    /**
     * The activity must forward every result here. Facebook results go to its CallbackManager
     * first, and only RC_SIGN_IN and RC_INAPP_PAY continue. The sign-in case falls through to the
     * billing case, so both reach the helper.
     */
    public static void onActivityResult(Activity sAppActivity,
                                        int requestCode,
                                        int resultCode,
                                        Intent data) {
        if (GameSDKProxy.loginType == "facebook" && fbLoginCb != null){
            fbLoginCb.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case RC_SIGN_IN:
                // getResult throws ApiException for a failed or cancelled sign-in, and that is
                // reported as a login failure.
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);

                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // Signed in successfully, show authenticated UI.
                    userId = account.getId() + "";
                    email = account.getEmail();
                    sgLoginSuccess(account.getIdToken() + "" ,  account.getDisplayName() + ""  );
                } catch (ApiException e) {
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    sgLoginFail();
                }
            case RC_INAPP_PAY:
                break;
            default:
                return;
        }
        if (mHelper != null ) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Role fields stored by submitData and read by the partner reports.
     */
    private static String roleId ="";
    private static String serverId ="";
    private static String roleName ="";


    /**
     * Replaced by initSDK; used for the LiveOps popup.
     */
    private static  String igawBannerKey = "Ninza";

    /**
     * Base address for doGet; the path and query are appended to it.
     */
    private static  String chaplinUrl = "http://api.partner.example:10001/";
    private static  String loginIp = "unknow";
    private static  String userTel = "unknow";
    /**
     * Email sent in the partner reports; Google sign-in or Facebook login sets it.
     */
    private static String email = "Facebook";
    /**
     * Sends the current role and user profile as query parameters. Only the nickname is
     * URL-encoded; the other values go in as stored. For example, roleName "A B" becomes
     * user_nick=A+B.
     */
    public static void chaplinUserInfo() {
        String nickName = roleName;
        try {
            nickName = URLEncoder.encode(roleName, "utf-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<String> params = new ArrayList<String>();
        params.add("uid="+roleId);
        params.add("user_email="+email);
        params.add("game_code=NZA");
        params.add("server_id="+serverId);
        params.add("game_usn="+roleId);
        params.add("country_code=Kr");
        params.add("user_mdn="+userTel);
        params.add("user_nick="+nickName);
        params.add("app_type=1");
        params.add("market=2");
        params.add("ipt_ip_addr="+loginIp);
        // Parameters are joined with & and appended after "MemberC?" by doGet.
        String urlP = TextUtils.join("&", params);
        doGet("MemberC?", urlP);
    }

    /**
     * Reports a consumed purchase. amount comes from the developer payload JSON set in buyProduct
     * and stays "0" if the payload is not JSON or lacks that key.
     */
    public static void chaplinPay(Purchase purchase ) {
        System.out.print(purchase.getOrderId());
        String amount = "0";
        String extInfo = purchase.getDeveloperPayload();
        try {
            JSONObject obj = new JSONObject(extInfo);
            amount = obj.getString("amount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String nickName = roleName;
        try {
            nickName = URLEncoder.encode(roleName, "utf-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<String> params = new ArrayList<String>();
        params.add("uid="+roleId);
        params.add("user_email="+email);
        params.add("game_code=NZA");
        params.add("server_id="+serverId);
        params.add("game_usn="+roleId);
        params.add("country_code=Kr");
        params.add("user_mdn="+userTel);
        params.add("user_nick="+nickName);
        params.add("app_type=1");
        params.add("market=2");
        params.add("amount="+amount);
        params.add("item_id="+purchase.getSku());
        // trn_no carries the Google Play order id.
        params.add("trn_no="+purchase.getOrderId());
        params.add("pay_result=0");
        params.add("ipt_ip_addr="+loginIp);
        String urlP = TextUtils.join("&", params);
        doGet("PaymentC?", urlP);
    }
    /**
     * Concatenates the base address, path and query and sends a GET. Exceptions are only logged,
     * so reporting never fails a payment.
     */
    public static void doGet( String url ,String params ){
        try {
            HttpUtils.get(chaplinUrl+url+params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports init success to the global onInitResult; a parse failure in initSDK instead goes to
     * that call's functionId.
     */
    public static void sgInitSuccess() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "初始化成功");
        Log.d(TAG, "initSDK : " + CODE_SUCCESS);
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }


    public static void sgInitFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "初始化失败");
        Log.i(TAG, "initSDK : " + CODE_FAIL);
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }

    /**
     * Sends the login to onLoginResult, with userId as both userId and account and extInfo as JSON
     * of uid, token and provider "korea". queryPurchase then runs with no purchase pending, so
     * purchases left unconsumed are verified and consumed.
     */
    public static void sgLoginSuccess(String token, String name) {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "登录成功");
        table.add("userId", userId);
        table.add("account", userId);
        table.add("token", token);
        table.add("name", name);
        table.add("loginType", loginType);
        try {
            JSONObject godUserParam = new JSONObject();
            godUserParam.put("uid", userId);
            godUserParam.put("token", token);
            godUserParam.put("provider", "korea");
            table.add("extInfo",godUserParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
        queryPurchase();
    }

    private static void realName() {
    }

    /**
     * A login failure sends only CODE_FAIL and a fixed message, with no reason.
     */
    public static void sgLoginFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "登录失败");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
    }

    /**
     * One-shot: the id is cleared after the answer.
     */
    public static void sgPaySuccess() {
        if( GameSDKProxy.payCallBackHandler != 0 ){
            LuaTable table = new LuaTable();
            table.add("code", CODE_SUCCESS);
            table.add("msg", "支付成功");
            LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy.payCallBackHandler);
            GameSDKProxy.payCallBackHandler = 0;
        }
    }

    /**
     * The helper is disposed whether or not Lua was waiting, so the next pay or login builds a new
     * one.
     */
    public static void sgPayFail() {
        if( GameSDKProxy.payCallBackHandler != 0 ) {
            LuaTable table = new LuaTable();
            table.add("code", CODE_FAIL);
            table.add("msg", "支付失败");
            LuaHelper.callLuaFunctionWithString(table.toString(), GameSDKProxy.payCallBackHandler);
        }
        disposePay();
    }


}
