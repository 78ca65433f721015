package com.mellelia.jackpot.notification;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * JackpotActivityのライフサイクルから呼ばれるフック(マニフェストのメタデータで登録)
 */
public class ActivityCallback {
    /** アクティビティが前面にないか(再開までtrue、onStop後もtrue) */
    public static boolean sInBackground = true;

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
    }
}
