/*
 * Tests payment from PayWithAmount through to the game's pay callbacks. bindStore registers
 * StandInStore as the service that Robolectric hands out for the billing bind intent. That lets
 * IabHelper's setup succeed and get answers to its detail and buy requests, while tests that skip
 * it see billing unavailable. The purchase screen itself never runs: the test reads the requested
 * IntentSender, has the store build a result Intent and delivers that result through the activity.
 */
package com.dorbebex.tkhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends ActivityTest {
    private static final String PAY_ID = "com.dorbebex.tkhero.120";
    private static final String OTHER_PRODUCT = "com.dorbebex.tkhero.other";

    /** The game's PayWithAmount: the channel's product ID is its fifth argument, the bill number the payload. */
    private static void pay(MainUnityPlayerActivity activity, String productId) {
        activity.PayWithAmount("1.99", "bill-1", "120 gems", "role-1", productId, "item-1", "");
    }

    /** Binds the stand-in store, stocked with a pay ID and a product outside them, as a device with the store would. */
    private static StandInStore bindStore() throws Exception {
        StandInStore store = new StandInStore(RuntimeEnvironment.getApplication());
        store.stock(PAY_ID, "$1.99", "120 gems");
        // OTHER_PRODUCT is stocked as well. Its absence from PayItemInfoBack and from purchases
        // therefore shows that the pay-ID list, not the store, keeps it out.
        store.stock(OTHER_PRODUCT, "$0.99", "other");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @Test
    public void payBeforeInitFails() {
        pay(launch(), PAY_ID);
        // Paying before init reports one failure at once, without waiting on the looper.
        assertEquals(1, sent("PayFailCallBack").size());
    }

    @Test
    public void withoutTheStoreBillingIsUnavailable() throws Exception {
        MainUnityPlayerActivity activity = launchAndInit();
        pay(activity, PAY_ID);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // With nothing registered for the bind, the game gets no item info and the pay attempt
        // ends in the pay-failure toast.
        assertEquals(activity.getString(R.string.sdk_pay_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(sent("PaySuccessCallBack").isEmpty());
        assertTrue(sent("PayItemInfoBack").isEmpty());
    }

    @Test
    public void storeSendsPayItemInfoAndAPurchaseReachesTheGame() throws Exception {
        // The store is registered before launch because init binds to billing.
        StandInStore store = bindStore();
        MainUnityPlayerActivity activity = launchAndInit();
        waitFor(() -> !sent("PayItemInfoBack").isEmpty());
        JSONArray items = new JSONArray(sent("PayItemInfoBack").get(0));
        // Only the pay ID comes back, because SDKInit asks about pay IDs alone.
        assertEquals(1, items.length());
        assertEquals(PAY_ID, items.getJSONObject(0).getString("productId"));

        pay(activity, PAY_ID);
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // This unwraps Robolectric's IntentSender to the Intent saved in the buy PendingIntent.
        Intent purchaseScreen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // The bill number passed to PayWithAmount reached the store as the developer payload.
        assertEquals("bill-1", purchaseScreen.getStringExtra("developerPayload"));
        Intent result = store.pay(purchaseScreen);
        // The result is delivered with the request code IabHelper recorded, so
        // handleActivityResult accepts it and notifies the pay listener.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);

        // PaySuccessCallBack carries a Base64-encoded JSON object whose data and sign fields
        // repeat the store's purchase data and signature.
        JSONObject payInfo = new JSONObject(new String(Base64.decode(sent("PaySuccessCallBack").get(0), Base64.DEFAULT)));
        assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA"), payInfo.getString("data"));
        assertEquals(result.getStringExtra("INAPP_DATA_SIGNATURE"), payInfo.getString("sign"));
    }

    @Test
    public void productOutsideThePayIdsNeverReachesTheStore() throws Exception {
        bindStore();
        MainUnityPlayerActivity activity = launchAndInit();
        pay(activity, OTHER_PRODUCT);
        settle();
        // No IntentSender request was made, which shows SDKPay stopped before reaching the store.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(sent("PaySuccessCallBack").isEmpty());
    }
}
