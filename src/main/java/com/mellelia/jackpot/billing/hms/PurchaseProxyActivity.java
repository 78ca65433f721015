package com.mellelia.jackpot.billing.hms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the checkout page of BillingService's current status for a result and hands the result back.
 */
public class PurchaseProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a recreated proxy (a rotation) keeps the page that is already open
        if (savedInstanceState == null) {
            BillingService.INSTANCE.launchPurchaseFlow(this, BillingService.BILLING_SERVICE_WAITE_PURCHASE_REQUEST_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingService.INSTANCE.handleActivityResult(requestCode, resultCode, data);
        finish();
    }
}
