package com.mellelia.jackpot.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

/**
 * JackpotActivityのライフサイクルから呼ばれるフック(マニフェストのメタデータで登録)
 */
public class ActivityCallback {
    /** アクティビティが前面にないか(再開までtrue、onStop後もtrue) */
    public static boolean sInBackground = true;
    /** プッシュ通知のメッセージを転送するジョブのID */
    private static final int MESSAGE_FORWARDING_JOB_ID = 28301;

    public static void onCreate(Bundle savedInstanceState) {
        sendLaunchedWithNotification(UnityPlayer.currentActivity.getIntent());
    }

    public static void onNewIntent(Intent intent) {
        sendLaunchedWithNotification(intent);
    }

    public static void onResume() {
        sInBackground = false;
    }

    public static void onStop() {
        sInBackground = true;
    }

    /** 通知のタップで起動・再開された場合、通知のデータをUnityに送る */
    private static void sendLaunchedWithNotification(Intent intent) {
        if (intent != null && intent.getBooleanExtra(NotificationUtil.INTENT_KEY, false)) {
            UnityBridge.onLaunchedWithNotification(intent.getExtras());
        }
        forwardPushMessage(intent);
    }

    /** プッシュ通知のタップで起動・再開された場合、メッセージをMessageForwardingJobIntentServiceに渡す */
    private static void forwardPushMessage(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        RemoteMessage message = extras != null ? new RemoteMessage(extras) : null;
        if (message != null && (message.getFrom() != null || message.getMessageId() != null)) {
            Intent work = new Intent(MessageForwardingJobIntentService.ACTION_MESSAGE_JOB_INTENT, intent.getData()).putExtras(extras);
            JobIntentService.enqueueWork(UnityPlayer.currentActivity, MessageForwardingJobIntentService.class, MESSAGE_FORWARDING_JOB_ID, work);
        }
    }
}
