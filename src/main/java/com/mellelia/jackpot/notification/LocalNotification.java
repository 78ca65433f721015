package com.mellelia.jackpot.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ローカル通知の登録と取り消し
 */
class LocalNotification {
    private LocalNotification() {
    }

    /**
     * interval秒後に1度だけ通知する
     *
     * @return 保存と登録ができたか
     */
    static boolean setNotification(int notificationId, String title, String message, int interval, String fileName, String attachmentFileName, String[] userInfoKeys, String[] userInfoValues, int summaryNotificationId) {
        Context context = getContext();
        long fireTime = System.currentTimeMillis() + interval * 1000L;

        // 再起動時の再登録のため、発火時刻をJSTの曜日・時・分・秒で保存する
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("JST"));
        calendar.setTimeInMillis(fireTime);
        if (!NotificationUtil.saveNotificationData(context, notificationId, title, message,
                calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), fileName, attachmentFileName, false, userInfoKeys, userInfoValues, summaryNotificationId)) {
            return false;
        }
        NotificationData data = NotificationUtil.getNotificationData(context, notificationId);
        if (data == null) {
            return false;
        }

        PendingIntent pendingIntent = TimerNotificationService.getAlarmPendingIntent(context, notificationId, data);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
        return true;
    }

    /**
     * 毎週、JSTの曜日(Calendarの1:日曜〜7:土曜)・時・分に通知する
     *
     * @return 保存と登録ができたか
     */
    static boolean setLocalNotificationRepeatable(int notificationId, String title, String message, int dayOfWeek, int hour, int minutes, String fileName, String attachmentFileName, String[] userInfoKeys, String[] userInfoValues, int summaryNotificationId) {
        Context context = getContext();
        if (!NotificationUtil.saveNotificationData(context, notificationId, title, message, dayOfWeek, hour, minutes,
                0, fileName, attachmentFileName, true, userInfoKeys, userInfoValues, summaryNotificationId)) {
            return false;
        }
        TimerNotificationService.startAlarm(context, notificationId);
        return true;
    }

    /**
     * アラームを取り消し、通知データを除去する
     */
    static void cancel(int notificationId) {
        Context context = getContext();
        NotificationData data = NotificationUtil.getNotificationData(context, notificationId);
        boolean isRepeat = data != null && data.isRepeat();

        // アラームはアクション・コンポーネント・リクエストコード(通知ID)が同じPendingIntentで取り消せる
        PendingIntent pendingIntent = NotificationUtil.getPendingIntent(context,
                NotificationUtil.getNotificationIntent(context, isRepeat), notificationId, isRepeat);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        NotificationUtil.removeNotificationData(context, notificationId);
    }

    /**
     * 保存されているすべての通知を取り消す
     */
    static void cancelAll() {
        Context context = getContext();
        String[] ids = NotificationUtil.getNotificationIds(context);
        if (ids != null) {
            for (String id : ids) {
                cancel(Integer.parseInt(id));
            }
        }
        NotificationUtil.removeAllNotificationIds(context);
    }

    private static Context getContext() {
        return UnityPlayer.currentActivity.getApplication();
    }
}
