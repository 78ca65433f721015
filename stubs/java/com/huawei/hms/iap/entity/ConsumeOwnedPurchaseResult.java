// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
    private String consumePurchaseData;

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }

    public void setConsumePurchaseData(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }
}
