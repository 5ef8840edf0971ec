// Stand-in for Google Play's billing service (not rebuilt here). It sells only the products stocked
// with stock(), answers their details and a buy intent, and pay() makes the result that the store's
// purchase screen sends back, signed with a key of its own. Nothing in the main code binds it:
// unbound, as on a device without the store, billing is unavailable.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
    private final Context mContext;
    private final KeyPair mKeyPair;
    private final Map<String, JSONObject> mStock = new HashMap<>();

    public StandInStore(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeyPair = generator.generateKeyPair();
    }

    public void stock(String productId, String price, String title) throws JSONException {
        mStock.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("price", price).put("title", title));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 here whatever the version or type; Play rejects API versions it does not
        // support.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mStock.containsKey(sku)) {
                details.add(mStock.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mStock.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4); // item unavailable
            return answer;
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The purchase screen's result once the user pays for what the buy intent offers. */
    public Intent pay(Intent purchaseScreen) throws JSONException, GeneralSecurityException {
        // Play's purchase data also carries orderId, packageName, purchaseTime and purchaseState;
        // this has only these three fields.
        String purchaseJson = new JSONObject()
                .put("productId", purchaseScreen.getStringExtra("productId"))
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString()).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeyPair.getPrivate());
        signer.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
}
