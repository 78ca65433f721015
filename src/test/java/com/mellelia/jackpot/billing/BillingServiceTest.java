package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.mellelia.testsupport.Game;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private final BillingService mService = BillingService.INSTANCE;
    private final RecordingBillingListener mListener = new RecordingBillingListener();

    @Before
    public void setUp() {
        Game.start();
        PlayStore.clear();
        ReflectionHelpers.setField(mService, "mIsInPurchase", false);
        mService.startSetup(mListener);
        mListener.await("setupSucceeded");
    }

    /** A test gives the store a purchase it owns; the store itself sells nothing. */
    private static void give(String productId, String token) throws Exception {
        PlayStore.give(new Purchase(new JSONObject().put("orderId", "GPA." + token)
                .put("packageName", "jp.mellelia.captain283").put("productId", productId)
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false).toString(), "signature"));
    }

    private void queryInventory() {
        mService.queryInventory(new String[]{"coin_100", "coin_550"}, new String[]{"captain_pass"});
        mListener.await("queryInventory");
    }

    @Test
    public void queryInventoryGivesTheAskedProductsAndFailsWithoutIds() throws Exception {
        queryInventory();
        JSONArray products = new JSONObject(mListener.await("queryInventorySucceeded ")
                .substring("queryInventorySucceeded ".length())).getJSONArray("Products");
        assertEquals(4, products.length());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            ids.append(product.getString("productId")).append('/').append(product.optString("basePlanId", "-"))
                    .append('/').append(product.getLong("priceAmountMicros")).append(' ');
        }
        assertTrue(ids.toString(), ids.toString().contains("coin_100/-/120000000 "));
        assertTrue(ids.toString(), ids.toString().contains("captain_pass/monthly/480000000 "));
        assertTrue(ids.toString(), ids.toString().contains("captain_pass/yearly/4800000000 "));

        mService.queryInventory(new String[0], null);
        assertEquals("queryInventoryFailed 100 ProductIds is not Exist.", mListener.await("queryInventoryFailed"));
    }

    @Test
    public void purchasesNeedDetailsRunOneAtATimeAndEndAsTheStoreSays() {
        mService.queryInventory(new String[]{"not_sold"}, null);
        assertEquals("queryInventorySucceeded {\"Products\":[]}", mListener.await("queryInventory"));
        mService.purchase("coin_100", "account", "profile", null, null);
        assertEquals("purchaseFailed 100 Did not get the ProductDetail.", mListener.await("purchaseFailed"));
        mListener.heard.clear();

        queryInventory();
        mService.purchase("coin_100", "account", "profile", null, null);
        mService.purchase("coin_550", "account", "profile", null, null);
        assertEquals("purchaseFailed 100 Purchase processing now.", mListener.await("purchaseFailed"));
        assertEquals("purchaseFailed 1 Failed to onPurchasesUpdated message: response code 1",
                mListener.await("purchaseFailed 1 Failed"));

        mListener.heard.clear();
        mService.purchaseWithDeferred("captain_pass", null, null, "captain_pass", "yearly", null);
        assertEquals("purchaseFailed 100 Did not get the PurchaseToken.", mListener.await("purchaseFailed"));
    }

    @Test
    public void aPurchaseTheStoreOwnsIsReportedListedConsumedAndAcknowledged() throws Exception {
        give("coin_100", "token-coin");
        give("captain_pass", "token-pass");
        queryInventory();

        mService.purchase("coin_100", null, null, null, null);
        JSONObject purchase = new JSONObject(mListener.await("purchaseSucceeded ").substring("purchaseSucceeded ".length()));
        assertEquals("token-coin", purchase.getString("purchaseToken"));
        assertEquals("inapp", purchase.getString("itemType"));

        mService.purchaseWithTimeProration("captain_pass", "account", null, "captain_pass", "yearly", null);
        Game.await(() -> mListener.heard.size() == 4);
        assertTrue(mListener.heard.get(3), mListener.heard.get(3).contains("\"purchaseToken\":\"token-pass\""));

        mService.queryPurchases();
        JSONObject listed = new JSONObject(mListener.await("queryPurchasesSucceeded ").substring("queryPurchasesSucceeded ".length()));
        assertEquals(2, listed.getJSONArray("Purchases").length());
        assertEquals("captain_pass", listed.getJSONArray("Purchases").getJSONObject(1).getString("productId"));
        assertEquals(3, listed.getJSONArray("Products").length());

        mService.acknowledge("captain_pass", "token-pass");
        assertEquals("acknowledgeSucceeded {\"productId\":\"captain_pass\"}", mListener.await("acknowledge"));
        mService.consume("coin_100", "token-coin");
        assertEquals("consumeSucceeded {\"productId\":\"coin_100\",\"purchase_token\":\"token-coin\"}", mListener.await("consume"));
        mListener.heard.clear();
        mService.consume("coin_100", "token-coin");
        assertEquals("consumeFailed 8 Failed to consume message: response code 8", mListener.await("consume"));

        mListener.heard.clear();
        mService.queryPurchases("subs");
        listed = new JSONObject(mListener.await("queryPurchasesSucceeded ").substring("queryPurchasesSucceeded ".length()));
        assertEquals(1, listed.getJSONArray("Purchases").length());
        assertTrue(listed.getJSONArray("Purchases").getJSONObject(0).getBoolean("acknowledged"));
    }

    @Test
    public void aPausedPurchaseIsCanceledOnceAndDisposeEndsTheService() {
        queryInventory();
        mService.purchase("coin_100", null, null, null, null);
        assertTrue(mService.ensureFinishPausedPurchase());
        assertFalse(mService.ensureFinishPausedPurchase());
        assertEquals("purchaseFailed 102 Purchase canceled by app pausing.", mListener.await("purchaseFailed"));

        mService.dispose();
        mListener.heard.clear();
        mService.queryPurchases();
        assertEquals("queryPurchasesFailed 100 BillingService Unavailable.", mListener.await("queryPurchasesFailed"));
        assertNull(mListener.find("purchaseSucceeded"));
    }
}
