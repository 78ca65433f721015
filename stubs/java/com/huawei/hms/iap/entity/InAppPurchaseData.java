// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in JSON; bad JSON throws JSONException. */
public class InAppPurchaseData {
    private final JSONObject mJson;

    public InAppPurchaseData(String jsonString) throws JSONException {
        mJson = new JSONObject(jsonString);
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public int getKind() {
        return mJson.optInt("kind");
    }

    public String getOrderID() {
        return mJson.optString("orderId");
    }

    /** 0 is purchased. */
    public int getPurchaseState() {
        return mJson.optInt("purchaseState", -1);
    }
}
