/*
 * Static entry points called from the Unity side. Notification events are forwarded to the Unity
 * object "NotificationReceiver" as JSON strings, and scheduling and cancelling are delegated to
 * LocalNotification. initialize and isEnabledNotificationByUser use UnityPlayer.currentActivity as
 * their context, so an activity must be running. On Android 8.0 and above, initialize must run
 * before NotificationUtil.notify can post, because notify refuses to post when the default channel
 * is missing.
 */
package com.mellelia.jackpot.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ブリッジ動作
 */
public class UnityBridge {

    /**
     * プッシュから起動されたことを通知する
     * @param bundle 通知に紐づいたデータ
     */
    public static void onLaunchedWithNotification(Bundle bundle) {
        // Called when the app is opened from a notification; the extras go to Unity as JSON built
        // by getJsonString.
        UnityPlayer.UnitySendMessage("NotificationReceiver", "OnLaunchedWithNotification" , getJsonString(bundle));
    }

    /**
     * フォアグラウンドでプッシュを受信したイベント
     * @param bundle 通知に紐づいたデータ
     */
    public static void onReceiveNotification(Bundle bundle) {
        // handleIntent calls this instead of posting a notification while the app is in the
        // foreground.
        UnityPlayer.UnitySendMessage("NotificationReceiver", "OnReceiveNotification" , getJsonString(bundle));
    }

    /**
     * UnityBridge初期化
     */
    public static void initialize(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = UnityPlayer.currentActivity;
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created only when missing, so existing channel settings (including
            // user changes) are left as they are.
            if (channel == null) {
                NotificationUtil.createNotificationChannel(context, channelId, context.getString(R.string.fcm_fallback_notification_channel_label));
            }
        }
    }

    /**
     * プッシュ通知の許可が出ているか ユーティリティメソッド
     * @return boolean 　通知可否
     */
    public static boolean isEnabledNotificationByUser(){
        Context context = UnityPlayer.currentActivity;
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // App-wide notifications are checked first. On Android 8.0 and above, the default
            // channel must also exist and must not be set to IMPORTANCE_NONE, which is how a
            // user-blocked channel reports itself.
            if (manager.areNotificationsEnabled()){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (channel == null) {
                        Log.e("Initialization has not been performed.");
                        return false;
                    }
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
                return true;
            }
        } catch (Exception e) {
            // Any failure, such as a missing activity context, is logged and reported as disabled.
            Log.e(e.getMessage(), e);
        }
        return false;
    }

    /**
     * ローカルプッシュを行う
     * @param notificationId 通知を一意表す識別ID
     * @param title 通知のタイトル
     * @param message 通知のメッセージボディ
     * @param interval 発行までの間隔
     * @param fileName サウンドファイル名
     * @param attachmentFileName 添付ファイル名(リッチ通知で使用)
     * @param userInfoKeys 任意情報キー
     * @param userInfoValues 任意情報値
     * @param summaryNotificationId 同一の概要通知でまとめ表示する通知ID
     * @return 通知を正常に予約できたか
     */
    public static boolean setLocalNotification(int notificationId, String title, String message, int interval, String fileName, String attachmentFileName, String[] userInfoKeys, String[] userInfoValues, int summaryNotificationId){
        // interval is passed through unchanged; how it becomes a firing time is decided in
        // LocalNotification.
        return LocalNotification.setNotification( notificationId, title, message, interval, fileName, attachmentFileName, userInfoKeys, userInfoValues, summaryNotificationId);
    }

    /**
     * 毎週繰り返しローカルプッシュ
     * @param notificationId 通知を一意表す識別ID
     * @param title 通知のタイトル
     * @param message 通知のメッセージボディ
     * @param dayOfWeek 毎週繰り返し指定を受けた場合の曜日
     * @param hour 繰り返し指定を受けた場合の時刻
     * @param minutes 繰り返し指定を受けた場合の分
     * @param fileName サウンドファイル名
     * @param attachmentFileName 添付ファイル名(リッチ通知で使用)
     * @param userInfoKeys 任意情報キー
     * @param userInfoValues 　任意情報値
     * @param summaryNotificationId 概要通知ID
     * @return boolean 通知を正常に予約できたか
     */
    public static boolean setLocalNotificationRepeatable(int notificationId, String title, String message, int dayOfWeek, int hour, int minutes, String fileName, String attachmentFileName, String[] userInfoKeys, String[] userInfoValues, int summaryNotificationId) {
        return LocalNotification.setLocalNotificationRepeatable(notificationId, title, message, dayOfWeek, hour, minutes, fileName, attachmentFileName, userInfoKeys, userInfoValues, summaryNotificationId);
    }

    /**
     * ローカルプッシュを取り消す
     * @param notificationId 通知を一意表す識別ID
     */
    public static void cancelLocalNotification(int notificationId){
        LocalNotification.cancel(notificationId);
    }

    public static void cancelAllLocalNotifications(){
        LocalNotification.cancelAll();
    }

    /**
     * Copies each extra into a JSON object. The user_info string is expanded into a nested object,
     * so "a:1,b:2" becomes {"a":"1","b":"2"}.
     */
    private static String getJsonString(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        JSONObject userInfoObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                if ("user_info".equals(key)){
                    String strUserInfo = bundle.get(key).toString();
                    String[] arr = strUserInfo.split(",");
                    // split drops trailing empty strings, so only a string made of commas, such as
                    // ",,", gives length 0. An empty user_info gives [""], whose item is skipped,
                    // so it becomes {}.
                    if (arr.length == 0) {
                        jsonObject.put(key,"");
                        continue;
                    }
                    for (String info : arr) {
                        // Items without ':' are skipped. For "a:1:2", only "a" and "1" are used,
                        // and the rest is dropped.
                        String[] kv = info.split(":");
                        if (kv.length < 2){
                            continue;
                        }
                        userInfoObject.put(kv[0], kv[1]);
                    }
                    jsonObject.put(key, userInfoObject);
                } else {
                    // JSONObject.put with a null value leaves the key out, so null extras such as
                    // an unset sound name are absent from the JSON.
                    jsonObject.put(key, bundle.get(key));
                }
            } catch(JSONException e){
                // nop
            }
        }
        return jsonObject.toString();
    }
}
