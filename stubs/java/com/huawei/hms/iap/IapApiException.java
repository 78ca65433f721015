// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status mStatus;

    public IapApiException(Status status) {
        super(status.getStatusCode() + ": " + status);
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
