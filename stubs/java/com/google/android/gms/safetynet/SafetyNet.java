// Stand-in for Google Play services (com.google.android.gms): the Play services app and Google's
// ad and attestation servers can't be had here. It reads the device as Android gives it.
package com.google.android.gms.safetynet;

import android.content.Context;

public class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
