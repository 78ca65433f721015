// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private List<String> inAppPurchaseDataList;

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public void setInAppPurchaseDataList(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }
}
