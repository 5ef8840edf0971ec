/*
 * Connects a Unity game to a base SDK activity by answering its configuration hooks with fixed
 * values and sending login and payment requests through a DJSDKDialog. onCreate builds that dialog
 * and initialises it with nine product IDs. Every later hook that uses mDJSDK therefore depends on
 * onCreate having run. Login callbacks turn an openid and token into an SGUserInfo for
 * NotifyLoginResult. Purchase callbacks pack the purchase JSON and signature into a Base64 string
 * for NotifyPayResult, and activity results are forwarded to the dialog.
 */
package com.dorbebex.tkhero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.dorbebex.sg.SGSdkBaseActivity;
import com.dorbebex.tkhero.util.IabHelper;
import com.dorbebex.tkhero.util.IabResult;
import com.dorbebex.tkhero.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUnityPlayerActivity extends SGSdkBaseActivity {

    private static final int REQUECT_CODE_PERMISSION = 2;
    /**
     * Set to the newest activity in each onCreate so that static callers can reach it.
     */
    public static MainUnityPlayerActivity instance;

    private DJSDKDialog mDJSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built after super.onCreate and before the static instance is published, so
        // other code never sees an instance without a dialog.
        mDJSDK = new DJSDKDialog(this);
        instance = this;

        // The list order is kept as written and is not sorted by amount, so 300 and 900 come after
        // 11200. The first two SDKInit arguments are passed as null.
        ArrayList<String> mPayID = new ArrayList<String>();
        mPayID.add("com.dorbebex.tkhero.120");
        mPayID.add("com.dorbebex.tkhero.600");
        mPayID.add("com.dorbebex.tkhero.1200");
        mPayID.add("com.dorbebex.tkhero.1800");
        mPayID.add("com.dorbebex.tkhero.3000");
        mPayID.add("com.dorbebex.tkhero.6200");
        mPayID.add("com.dorbebex.tkhero.11200");
        mPayID.add("com.dorbebex.tkhero.300");
        mPayID.add("com.dorbebex.tkhero.900");

        mDJSDK.SDKInit(null, null, mPayID);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static and needs only a Context. A non-string value is turned into text by concatenation, so
     * an integer value 5 returns "5".
     */
    public static String getManifestMeta(Context context, String key) {
        String metaData = "";
        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives "". A missing metadata bundle or package lookup failure throws,
            // is caught, and returns "".
            metaData = info.metaData.containsKey(key) ? info.metaData.get(key) + "" : "";
        } catch (Exception e) {
            Log.i("getManifestMeta", e.getMessage());
            return "";
        }
        if (metaData == null || metaData.length() == 0) {
            Log.i("getManifestMeta", "result null");
            metaData = "";
        }
        return metaData;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class has handled the result, so the dialog sees every request code,
        // including ones the base activity also uses.
        mDJSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected SdkConfig CreateSdkConfig() {
        SdkConfig sdkConfig = new SdkConfig();
        // Logout uses INSTANT_RETURN mode and the base class's default quit menu. This is why
        // onUserOperationInDefaultQuitMenu can stay empty.
        sdkConfig.sdkLogoutMethodMode = SdkLogoutMethodMode.INSTANT_RETURN;
        sdkConfig.useDefaultQuitMenu = true;
        return sdkConfig;
    }

    @Override
    protected String onGetSdkChannel() {
        return "txgpjp";
    }

    @Override
    protected String onGetTDKey() {
        return "YOUR_TD_KEY";
    }

    @Override
    protected String onGetReYunKey() {
        return "YOUR_REYUN_KEY";
    }

    @Override
    protected String onGetDEKey() {
        return "YOUR_DE_KEY";
    }

    @Override
    protected boolean hasAutoLogin() {
        return false;
    }

    @Override
    protected void onSdkInit() {
        // Reports success as soon as the base class asks, because the dialog was already
        // initialised in onCreate.
        NotifyInitSuccess(true);
    }

    @Override
    protected void onSdkLogin() {

        // When NeedUpdate() returns true, only the update dialog is shown and no login result is
        // reported.
        if (!NeedUpdate()) {
            mDJSDK.SDKLogin(new DJSDKDialog.SDKLoginFinishedListener() {
                @Override
                public void onLoginFinished(boolean success, String openid, String token) {
                    if (success) {

                        SGUserInfo sgUserInfo = new SGUserInfo(openid, token);
                        NotifyLoginResult(TaskResultType.SUCCESS, sgUserInfo);
                        mDJSDK.dismiss();

                    } else {
                        // On failure only a toast is shown and the dialog stays open, unlike
                        // onSdkLoginEx, which also dismisses it.
                        Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_login_fail, Toast.LENGTH_LONG).show();
                    }

                }
            });

        } else {
            showUpdataDialog();
        }
    }

    @Override
    protected void onSdkLoginEx(int iLoginType) {
        if (!NeedUpdate()) {
            // Same flow as onSdkLogin, but iLoginType is passed through, and the dialog is
            // dismissed on both success and failure.
            mDJSDK.SDKLoginEx(new DJSDKDialog.SDKLoginFinishedListener() {
                @Override
                public void onLoginFinished(boolean success, String openid, String token) {

                    if (success) {

                        SGUserInfo sgUserInfo = new SGUserInfo(openid, token);
                        NotifyLoginResult(TaskResultType.SUCCESS, sgUserInfo);
                        mDJSDK.dismiss();

                    } else {
                        Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_login_fail, Toast.LENGTH_LONG).show();
                        mDJSDK.dismiss();
                    }

                }

            }, iLoginType);

        } else {
            showUpdataDialog();
        }
    }


    @Override
    protected void onSdkLogout() {

    }

    @Override
    protected void onBackKeyPressed() {

    }

    @Override
    protected void onSdkSwitchUser() {
        // Switching user runs the normal login flow again, including the update check.
        onSdkLogin();
    }

    @Override
    protected void onUserOperationInDefaultQuitMenu(boolean confirm) {
    }

    @Override
    protected void onSdkOpenCenter() {
        // not supported
    }

    @Override
    protected void onSdkFeedBack() {
        // not supported
    }

    @Override
    protected void onThridShare(String sharechannel, String title, String desc) {

    }

    @Override
    protected void onSdkMsg(String action, JSONObject params) {
        // Only the "UserInfo" action is read. If one of the four fields is missing, getString
        // throws and only a debug log line is written.
        if (action.compareTo("UserInfo") == 0) {


            try {
                String zoneid = params.getString("zoneId");
                String roleid = params.getString("roleId");
                String rolename = params.getString("roleName");
                String rolelevel = params.getString("roleLevel");

            } catch (JSONException e) {
                Log.d("onSdkMsg", "jsonParam error");
            }

        }
    }

    @Override
    protected void onSdkPay(String price, String product_id, String productname, String product_desc, String productid_channel,
                            String isConsume, String extData) {

        // productid_channel is passed before product_id. The price, name, description, isConsume
        // and extData arguments are not sent to the dialog.
        mDJSDK.SDKPay(this,productid_channel, product_id, new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {

                // A pay result is reported only when the result object, its success flag and the
                // purchase are all present.
                if (result != null && result.isSuccess() && info != null) {

                    JSONObject jsonObj = new JSONObject();

                    try {

                        jsonObj.put("data", info.getOriginalJson());
                        jsonObj.put("sign", info.getSignature());

                        // For example, {"data":"<purchase json>","sign":"<signature>"} becomes
                        // Base64 text. With Base64.DEFAULT the output has line breaks every 76
                        // characters and ends with a newline.
                        String payInfo = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT);

                        NotifyPayResult(TaskResultType.SUCCESS, payInfo);


                    } catch (JSONException e) {

                        // If building the JSON fails, no pay result is sent at all.
                        e.printStackTrace();
                    }

                } else if (result != null && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    // Only billing unavailable shows a message. Any other failure returns silently,
                    // without a pay result.
                    Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_pay_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void OnPayItemInfoBack(String itemInfo) {

        // Passes itemInfo unchanged to the PayItemInfoBack method of the Unity object named
        // "Game".
        UnityPlayer.UnitySendMessage("Game", "PayItemInfoBack", itemInfo);
    }
}
