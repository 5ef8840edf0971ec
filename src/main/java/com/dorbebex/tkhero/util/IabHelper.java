/*
 * Binds to the Play Store billing service and keeps its interface in mService only while the
 * service reports in-app billing as supported. Setup has to finish before purchases can work:
 * while mService is null, launchPurchaseFlow answers BILLING_UNAVAILABLE. launchPurchaseFlow
 * records the request code and listener of one pending purchase. handleActivityResult uses them up
 * once, turning the purchase screen's result into an IabResult and, on success, into a Purchase
 * built from the returned data and signature.
 */
package com.dorbebex.tkhero.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Google Play in-app billing (API version 3): setup, product details and purchases. */
public class IabHelper {
    /**
     * These are store response codes. IabResult.isSuccess treats only OK (0) as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private IInAppBillingService mService;
    /**
     * Holds the request code of the pending purchase. It matters only while mPurchaseListener is
     * non-null.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Binding and package-name lookups go through the application context rather than the
        // passed activity.
        mContext = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the store app's service. Recent Android versions
        // reject implicit service intents that name no package.
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // The code starts at BILLING_UNAVAILABLE, so a null interface reaches the listener
                // with that code.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Any non-OK answer clears mService, so later purchase attempts fail straight away
                // with BILLING_UNAVAILABLE.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    mService = null;
                }
                listener.onIabSetupFinished(new IabResult(response, "billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // If the bind is refused, the listener hears about it here, synchronously. Otherwise it
        // hears back later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service"));
        }
    }

    /** The store's details of the given products, as a JSON array of its detail objects. */
    public JSONArray queryDetails(List<String> productIds) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The list is copied into the ArrayList type that putStringArrayList requires.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
        Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        JSONArray details = new JSONArray();
        ArrayList<String> detailsList = answer.getStringArrayList("DETAILS_LIST");
        // A non-OK response or a missing list gives an empty array, not an exception. A detail
        // string that is not valid JSON throws JSONException.
        if (answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK && detailsList != null) {
            for (String detail : detailsList) {
                details.put(new JSONObject(detail));
            }
        }
        return details;
    }

    public void launchPurchaseFlow(Activity activity, String productId, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"), null);
            return;
        }
        try {
            // The payload goes to the store with the purchase request.
            Bundle answer = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), productId, ITEM_TYPE_INAPP, payload);
            int response = answer.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "no buy intent for " + productId), null);
                return;
            }
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // These fields are set only after a buy intent exists, so a refused request records no
            // pending purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty fill-in Intent and the zero flags add nothing to the buy intent. The
            // screen's result comes back through the activity's onActivityResult with this request
            // code.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // The screen was never started, so the pending listener is cleared and any later
            // result for this code is ignored.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
        }
    }

    /** Hands a purchase screen's result to the purchase's listener; false when it is not one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving with no purchase pending, are left to the
        // caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is notified, so each purchase reports at most once.
        mPurchaseListener = null;
        // A null Intent counts as ERROR. An Intent without a RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "purchase succeeded"),
                    new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")));
        } else {
            // For example, resultCode RESULT_CANCELED with an extra code of 0 becomes
            // USER_CANCELED (1). A non-OK extra code is passed on unchanged.
            if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            listener.onIabPurchaseFinished(new IabResult(response, "purchase failed"), null);
        }
        return true;
    }
}
