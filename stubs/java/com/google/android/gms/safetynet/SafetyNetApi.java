// Stand-in for Google Play services (com.google.android.gms): the Play services app and Google's
// ad and attestation servers can't be had here. It reads the device as Android gives it.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    final class AttestationResponse {
        private final String mJwsResult;

        AttestationResponse(String jwsResult) {
            mJwsResult = jwsResult;
        }

        public String getJwsResult() {
            return mJwsResult;
        }
    }
}
