// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
// Each request is answered by IapStore through an already finished Task.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.Collections;

public class IapClient {
    private final Activity mActivity;

    IapClient(Activity activity) {
        mActivity = activity;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        if (IapStore.isSignedIn()) {
            return Task.forResult(new IsEnvReadyResult());
        }
        Intent signIn = new Intent(mActivity, IapResolutionActivity.class)
                .putExtra(IapResolutionActivity.EXTRA_KIND, IapResolutionActivity.KIND_SIGN_IN);
        return Task.forException(new IapApiException(new Status(IapStore.ACCOUNT_NOT_LOGGED_IN, "not signed in", signIn)));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        ProductInfoResult result = new ProductInfoResult();
        result.setReturnCode(0);
        result.setErrMsg("success");
        result.setStatus(new Status(0, "success", null));
        result.setProductInfoList(IapStore.productInfo(req.getProductIds()));
        return Task.forResult(result);
    }

    /** The checkout page is the resolution of the result's status; a product not sold is refused. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (IapStore.productInfo(Collections.singletonList(req.getProductId())).isEmpty()) {
            return Task.forException(new IapApiException(new Status(IapStore.PRODUCT_INVALID, "product invalid", null)));
        }
        Intent checkout = new Intent(mActivity, IapResolutionActivity.class)
                .putExtra(IapResolutionActivity.EXTRA_KIND, IapResolutionActivity.KIND_CHECKOUT)
                .putExtra(IapResolutionActivity.EXTRA_PRODUCT_ID, req.getProductId());
        PurchaseIntentResult result = new PurchaseIntentResult();
        result.setStatus(new Status(0, "success", checkout));
        return Task.forResult(result);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(data == null ? 1 : data.getIntExtra(IapStore.EXTRA_RETURN_CODE, 1));
        if (data != null) {
            info.setErrMsg(data.getStringExtra(IapStore.EXTRA_ERR_MSG));
            info.setInAppPurchaseData(data.getStringExtra(IapStore.EXTRA_PURCHASE_DATA));
        }
        return info;
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        OwnedPurchasesResult result = new OwnedPurchasesResult();
        result.setInAppPurchaseDataList(IapStore.ownedPurchases());
        return Task.forResult(result);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        String purchaseData = IapStore.consume(req.getPurchaseToken());
        if (purchaseData == null) {
            return Task.forException(new IapApiException(new Status(IapStore.PRODUCT_NOT_OWNED, "product not owned", null)));
        }
        ConsumeOwnedPurchaseResult result = new ConsumeOwnedPurchaseResult();
        result.setConsumePurchaseData(purchaseData);
        return Task.forResult(result);
    }
}
