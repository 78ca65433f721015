// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.IapStore;

public class IapClientHelper {
    /** The return code that a resolution page put in its result; 1 (error) without one. */
    public static int parseRespCodeFromIntent(Intent intent) {
        return intent == null ? 1 : intent.getIntExtra(IapStore.EXTRA_RETURN_CODE, 1);
    }
}
