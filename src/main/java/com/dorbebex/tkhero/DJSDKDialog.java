/*
 * Shows a login form whose button signs the typed account in through SignInService and reports the
 * outcome to the listener stored by the latest SDKLogin or SDKLoginEx call. SDKInit starts billing
 * setup and, once the store answers OK, sends the store's details for the pay IDs to the activity
 * as a JSON string. SDKPay refuses any product outside those pay IDs and otherwise asks the store
 * for its purchase screen. The result of that screen has to be passed back through
 * onActivityResult.
 */
package com.dorbebex.tkhero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import channel.signin.SignInService;

import com.dorbebex.tkhero.util.IabHelper;
import com.dorbebex.tkhero.util.IabResult;

import java.util.ArrayList;

import org.json.JSONException;

/** This channel's SDK: login through the channel's sign-in, pay through Google Play billing. */
public class DJSDKDialog extends Dialog {
    private static final String TAG = "DJSDKDialog";
    /**
     * IabHelper stores this request code when it starts a purchase, and it accepts a result only
     * if the result carries the same code.
     */
    private static final int REQUEST_CODE_PAY = 10001;

    public interface SDKLoginFinishedListener {
        void onLoginFinished(boolean success, String openid, String token);
    }

    private final MainUnityPlayerActivity mActivity;
    private IabHelper mIabHelper;
    private ArrayList<String> mPayIDs;
    private SDKLoginFinishedListener mLoginListener;
    /**
     * This value goes to SignInService along with the account. SDKLogin sets it to 0.
     */
    private int mLoginType;

    public DJSDKDialog(MainUnityPlayerActivity activity) {
        super(activity);
        mActivity = activity;
        setContentView(R.layout.djsdk_login);
        findViewById(R.id.djsdk_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = ((EditText) findViewById(R.id.djsdk_account)).getText().toString();
                // A non-null result is read as the open ID at index 0 and the token at index 1. A
                // null result counts as a failed sign-in.
                String[] session = SignInService.signIn(account, mLoginType);
                if (session != null) {
                    mLoginListener.onLoginFinished(true, session[0], session[1]);
                } else {
                    mLoginListener.onLoginFinished(false, null, null);
                }
            }
        });
    }

    /** appId and appKey are not used by this channel. */
    public void SDKInit(String appId, String appKey, ArrayList<String> payIDs) {
        mPayIDs = payIDs;
        mIabHelper = new IabHelper(mActivity);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is only logged, so OnPayItemInfoBack is never called.
                if (!result.isSuccess()) {
                    Log.i(TAG, result.toString());
                    return;
                }
                try {
                    // The array holds only the products the store returned details for, so a pay
                    // ID the store does not know is left out.
                    mActivity.OnPayItemInfoBack(mIabHelper.queryDetails(mPayIDs).toString());
                } catch (RemoteException | JSONException e) {
                    Log.i(TAG, "pay item info failed", e);
                }
            }
        });
    }

    public void SDKLogin(SDKLoginFinishedListener listener) {
        SDKLoginEx(listener, 0);
    }

    public void SDKLoginEx(SDKLoginFinishedListener listener, int loginType) {
        mLoginListener = listener;
        mLoginType = loginType;
        // The listener and type are stored before show(), so the button handler uses this call's
        // values.
        show();
    }

    public void SDKPay(Activity activity, String productId, String payload, IabHelper.OnIabPurchaseFinishedListener listener) {
        // A product missing from the list given to SDKInit fails at once with ITEM_UNAVAILABLE and
        // no Purchase, and the store is never asked.
        if (!mPayIDs.contains(productId)) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, productId + " is not a pay ID"), null);
            return;
        }
        mIabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE_PAY, listener, payload);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean from handleActivityResult is ignored. It is false for any request code other
        // than the pending purchase's.
        mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
