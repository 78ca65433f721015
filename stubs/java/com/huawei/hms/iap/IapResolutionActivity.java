// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
// The store's own pages that a Status resolution starts: the sign-in, which signs in and answers
// return code 0, and the checkout, which takes no payment and ends cancelled (60000) unless a test
// gave the store a purchase of the product.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IapResolutionActivity extends Activity {
    static final String EXTRA_KIND = "kind";
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String KIND_SIGN_IN = "signIn";
    static final String KIND_CHECKOUT = "checkout";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (KIND_SIGN_IN.equals(getIntent().getStringExtra(EXTRA_KIND))) {
            IapStore.signIn();
            result.putExtra(IapStore.EXTRA_RETURN_CODE, 0);
            setResult(RESULT_OK, result);
        } else {
            String purchaseData = IapStore.checkout(getIntent().getStringExtra(EXTRA_PRODUCT_ID));
            if (purchaseData == null) {
                result.putExtra(IapStore.EXTRA_RETURN_CODE, IapStore.PAYMENT_CANCELED);
                result.putExtra(IapStore.EXTRA_ERR_MSG, "user canceled the payment");
                setResult(RESULT_CANCELED, result);
            } else {
                result.putExtra(IapStore.EXTRA_RETURN_CODE, 0);
                result.putExtra(IapStore.EXTRA_ERR_MSG, "success");
                result.putExtra(IapStore.EXTRA_PURCHASE_DATA, purchaseData);
                setResult(RESULT_OK, result);
            }
        }
        finish();
    }
}
