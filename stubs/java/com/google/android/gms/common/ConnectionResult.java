// Stand-in for Google Play services (com.google.android.gms): the Play services app and Google's
// ad and attestation servers can't be had here. It reads the device as Android gives it.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
