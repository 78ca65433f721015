// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push service:
// firebase-messaging does not resolve under Maven and its C++ bridge is not served.
package com.google.firebase.messaging;

import android.os.Bundle;

/** A push message as its intent extras carry it. */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", messageId=" + getMessageId() + "}";
    }
}
