/*
 * Forwards remote messages delivered as work items to a MessageWriter. onHandleWork passes the
 * default writer to handleIntent, which accepts only intents carrying the forwarding action. It
 * rebuilds a RemoteMessage from the extras and writes it only when both sender and message id are
 * present. handleIntent is static and takes the writer as an argument, so any caller can supply
 * its own writer.
 */
package com.mellelia.jackpot.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.mellelia.jackpot.Log;

/**
 * Handle the received message by passing it to a MessageWriter.
 */
public class MessageForwardingJobIntentService extends JobIntentService {

    /** Intent action of the forwarded remote message. */
    public static final String ACTION_MESSAGE_JOB_INTENT = "com.mellelia.jackpot.notification.intent.RECEIVE";

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(this, intent, MessageWriter.defaultInstance());
    }

    /**
     * Handle an intent carrying a remote message.
     */
    static void handleIntent(Context context, Intent intent, MessageWriter messageWriter) {
        Log.d("onHandleIntent "+((intent == null) ? "null intent" : ((intent.getAction() == null) ? "(null)" : intent.getAction())));
        // Null intents, null actions and other actions are logged and then ignored.
        if (intent == null || intent.getAction() == null ||
                !intent.getAction().equals(ACTION_MESSAGE_JOB_INTENT)) {
            return;
        }

        Bundle extras = intent.getExtras();
        Log.d("extras: "+((extras == null) ? "(null)" : extras.toString()));
        if (extras != null) {
            RemoteMessage remoteMessage = new RemoteMessage(extras);
            Log.d("message: "+remoteMessage.toString());
            // Messages lacking a sender or message id are dropped without being written.
            if (remoteMessage.getFrom() != null && remoteMessage.getMessageId() != null) {
                // The intent's data URI is passed to the writer as received.
                messageWriter.writeMessage(context, remoteMessage, true, intent.getData());
            }
        }
    }
}
