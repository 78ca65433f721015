// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push service:
// firebase-messaging does not resolve under Maven and its C++ bridge is not served.
// Writes each message as one JSON line to the file messages.txt in the app's files folder, where
// the game's native side reads them.
package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MessageWriter {
    public static final String MESSAGES_FILE = "messages.txt";
    private static final MessageWriter DEFAULT_INSTANCE = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public void writeMessage(Context context, RemoteMessage message, boolean wasOpened, Uri linkUri) {
        try {
            JSONObject json = new JSONObject()
                    .put("from", message.getFrom())
                    .put("messageId", message.getMessageId())
                    .put("opened", wasOpened)
                    .put("link", linkUri == null ? JSONObject.NULL : linkUri.toString());
            File file = new File(context.getFilesDir(), MESSAGES_FILE);
            synchronized (DEFAULT_INSTANCE) {
                try (FileOutputStream output = new FileOutputStream(file, true)) {
                    output.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException | IOException e) {
            Log.e("MessageWriter", "writeMessage", e);
        }
    }
}
