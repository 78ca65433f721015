// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    /** The stand-in sells at one price type. */
    public void setPriceType(int priceType) {
    }
}
