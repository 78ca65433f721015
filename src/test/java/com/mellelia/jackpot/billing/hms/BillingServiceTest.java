package com.mellelia.jackpot.billing.hms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.IapResolutionActivity;
import com.huawei.hms.iap.IapStore;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.billing.RecordingBillingListener;
import com.mellelia.testsupport.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private static final String[] FIVE_IDS = {"coin_100", "coin_550", "coin_1200", "starter_pack", "flag_set"};
    private final BillingService mService = BillingService.INSTANCE;
    private final RecordingBillingListener mListener = new RecordingBillingListener();
    private JackpotActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Game.start();
        IapStore.clear();
    }

    /** Android's part: the proxy activity starts, its resolution page runs and answers it. */
    private Activity runProxy(Class<? extends Activity> proxyClass) {
        Game.await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(proxyClass.getName(), started.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(proxyClass, started).setup().get();
        ShadowActivity.IntentForResult page = shadowOf(proxy).getNextStartedActivityForResult();
        Activity resolution = Robolectric.buildActivity(IapResolutionActivity.class, page.intent).setup().get();
        shadowOf(proxy).receiveResult(page.intent, shadowOf(resolution).getResultCode(), shadowOf(resolution).getResultIntent());
        assertTrue(proxy.isFinishing());
        return proxy;
    }

    @Test
    public void setupSignsInThroughTheProxyActivityWhenAsked() {
        mService.startSetup(mListener);
        assertEquals("setupSucceeded", mListener.await("setup"));

        mListener.heard.clear();
        IapStore.signOut();
        mService.startSetup(mListener);
        runProxy(SignInProxyActivity.class);
        assertEquals("setupSucceeded", mListener.await("setup"));
        assertEquals(List.of("setupSucceeded"), mListener.heard);
    }

    @Test
    public void queryInventoryAsksInBatchesAndReportsOnce() throws Exception {
        assertEquals("[[coin_100, coin_550], [coin_1200, starter_pack], [flag_set]]",
                BillingService.splitArray(FIVE_IDS, BillingService.MAX_QUERY_PRODUCT_NUM).toString());
        mService.startSetup(mListener);
        mService.queryInventory(FIVE_IDS);
        String json = mListener.await("queryInventorySucceeded ").substring("queryInventorySucceeded ".length());
        assertEquals(5, new JSONObject(json).getJSONArray("Products").length());

        mService.queryInventoryWithTimeout(new String[0], 200);
        assertEquals("queryInventoryFailed 300 QueryInventory timed out.", mListener.await("queryInventoryFailed"));
        assertEquals(3, mListener.heard.size());
    }

    @Test
    public void aPurchaseWithoutPaymentEndsCanceled() {
        mService.startSetup(mListener);
        mService.purchase("coin_100");
        runProxy(PurchaseProxyActivity.class);
        assertEquals("purchaseFailed 60000 user canceled the payment", mListener.await("purchase"));

        mListener.heard.clear();
        mService.purchase("no_such_product");
        assertTrue(mListener.await("purchase").startsWith("purchaseFailed 100 60003: "));
    }

    @Test
    public void aPurchaseTheStoreOwnsIsReportedListedAndConsumed() {
        String owned = "{\"productId\":\"coin_100\",\"purchaseToken\":\"hms-token\",\"kind\":0,\"orderId\":\"order-1\",\"purchaseState\":0}";
        IapStore.give(owned);
        mService.startSetup(mListener);
        mService.purchase("coin_100");
        runProxy(PurchaseProxyActivity.class);
        assertEquals("purchaseSucceeded {\"productId\":\"coin_100\",\"purchaseToken\":\"hms-token\",\"type\":0,\"orderId\":\"order-1\"}",
                mListener.await("purchase"));
        mService.queryPurchases();
        assertEquals("queryPurchasesSucceeded {\"Purchases\":[{\"productId\":\"coin_100\",\"purchaseToken\":\"hms-token\",\"type\":0,\"orderId\":\"order-1\"}]}",
                mListener.await("queryPurchases"));
        mService.consume("hms-token");
        assertEquals("consumeSucceeded {\"productId\":\"coin_100\",\"purchaseToken\":\"hms-token\"}", mListener.await("consume"));
        mListener.heard.clear();
        mService.consume("hms-token");
        assertTrue(mListener.await("consume").startsWith("consumeFailed 60052 "));
    }

    @Test
    public void aBadPurchaseJsonIsAParseError() {
        mService.startSetup(mListener);
        Intent answer = new Intent().putExtra(IapStore.EXTRA_RETURN_CODE, 0).putExtra(IapStore.EXTRA_PURCHASE_DATA, "{bad");
        mService.handleActivityResult(BillingService.BILLING_SERVICE_WAITE_PURCHASE_REQUEST_RESULT, Activity.RESULT_OK, answer);
        assertEquals("purchaseFailed 100 Json Parse Error.", mListener.await("purchase"));
    }
}
