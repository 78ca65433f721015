// Stand-in for Google Play services (com.google.android.gms): the Play services app and Google's
// ad and attestation servers can't be had here. It reads the device as Android gives it.
// Attestation answers with a JWS-shaped result (header.payload.signature, base64url) whose payload
// carries the nonce and the package; the signature is a SHA-256 of the rest, not Google's.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafetyNetClient {
    /** The status code of a request that is not valid (a short nonce or no API key). */
    static final int DEVELOPER_ERROR = 10;
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context mContext;

    SafetyNetClient(Context context) {
        mContext = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Task.forException(new ApiException(DEVELOPER_ERROR, "API key missing"));
        }
        if (nonce == null || nonce.length < MIN_NONCE_LENGTH) {
            return Task.forException(new ApiException(DEVELOPER_ERROR, "nonce shorter than " + MIN_NONCE_LENGTH + " bytes"));
        }
        try {
            String header = encode(new JSONObject().put("alg", "RS256").toString());
            String payload = encode(new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", mContext.getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true)
                    .toString());
            byte[] signature = MessageDigest.getInstance("SHA-256")
                    .digest((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            return Task.forResult(new SafetyNetApi.AttestationResponse(
                    header + "." + payload + "." + Base64.encodeToString(signature, FLAGS)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            return Task.forException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }
}
