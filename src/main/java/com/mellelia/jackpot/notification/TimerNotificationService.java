/*
 * Schedules and fires the stored local notifications. startAlarm loads a record saved by
 * NotificationUtil, computes its next firing time from the stored weekday and time, and registers
 * it with AlarmManager, either once or weekly. When an alarm fires, handleIntent (shared with
 * LocalNotificationReceiver) deletes non-repeating records, then either posts the notification
 * while the app is in the background or forwards the extras to Unity. Before Android 8.0 repeating
 * alarms are delivered to this IntentService; all other alarms go to the receiver.
 */
package com.mellelia.jackpot.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellelia.jackpot.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 時間指定によるプッシュ表示を背景に行うためのサービス
 */
public class TimerNotificationService extends IntentService {

    /**
     * Also serves as the name of the IntentService worker thread.
     */
    private static final String TAG = "TimerNotificationService";

    public TimerNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread; the application context outlives the
        // service, which stops once the intent is handled.
        handleIntent(getApplicationContext(), intent);
    }

    /**
     * アラームのインテントを処理する(LocalNotificationReceiverと共通)
     *
     * @param context コンテキスト
     * @param intent  アラームのインテント
     */
    static void handleIntent(Context context, Intent intent) {
        // A missing summary extra falls back to -1, the value notify treats as "no group".
        int notificationId = intent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0);
        String title = intent.getStringExtra(NotificationUtil.INTENT_KEY_TITLE);
        String message = intent.getStringExtra(NotificationUtil.INTENT_KEY_MESSAGE);
        String soundName = intent.getStringExtra(NotificationUtil.INTENT_KEY_SOUND_NAME);
        String attachmentFileName = intent.getStringExtra(NotificationUtil.INTENT_KEY_ATTACHMENT_NAME);
        String userInfo = intent.getStringExtra(NotificationUtil.INTENT_KEY_USER_INFO);
        int summaryNotificationId = intent.getIntExtra(NotificationUtil.INTENT_KEY_SUMMARY_NOTIFICATION_ID, -1);

        // 1度送信したデータはクリアする
        NotificationData notificationData = NotificationUtil.getNotificationData(context, notificationId);
        if (notificationData != null && !notificationData.isRepeat()) {
            NotificationUtil.removeNotificationData(context, notificationId);
        }

        // The notification is posted only in the background; in the foreground Unity receives the
        // full extras bundle instead, and no system notification appears.
        if (ActivityCallback.sInBackground) {
            NotificationUtil.notify(context, notificationId, title, message, soundName, attachmentFileName, userInfo, summaryNotificationId);
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            UnityBridge.onReceiveNotification(bundle);
        }
    }


    /**
     * ローカルプッシュを登録する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     */
    public static synchronized void startAlarm(Context context, int notificationId) {
        // An empty action means ordinary scheduling: no cancel step, and a past one-shot time is
        // dropped without posting.
        startAlarm(context, notificationId, "");
    }

    /**
     * ローカルプッシュを登録する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @param action         契機となったインテントのアクション
     */
    public static synchronized void startAlarm(Context context, int notificationId, String action) {
        NotificationData data = NotificationUtil.getNotificationData(context, notificationId);
        if (data == null) {
            return;
        }

        boolean isRepeat = data.isRepeat();
        // Built before any branch so that the same PendingIntent both cancels an existing alarm
        // and registers the new one.
        PendingIntent pendingIntent = getAlarmPendingIntent(context, notificationId, data);

        // Starts from the current instant in JST and overwrites weekday, hour, minute and second
        // within the current week; milliseconds keep the current value. For example, on a
        // Wednesday with Calendar.MONDAY stored, the result is this week's Monday, which is in the
        // past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("JST"));
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        // 時刻指定
        int dayOfWeek = data.getDayOfWeek();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        int hour = data.getHour();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        int minutes = data.getMinutes();
        calendar.set(Calendar.MINUTE, minutes);
        int second = data.getSecond();
        calendar.set(Calendar.SECOND, second);
        // The instant is fixed from the JST fields before the switch; otherwise the fields set above
        // would be read in the default zone.
        calendar.setTimeInMillis(calendar.getTimeInMillis());
        calendar.setTimeZone(TimeZone.getDefault());

        // 端末の日付・場所が変わった場合は登録済みのアラームを取り消す
        if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            // ローカルストレージからも削除
            if (!NotificationUtil.removeNotificationData(context, notificationId)) {
                Log.e("remove notification data fail.");
            }

            if (!isRepeat) {
                return;
            }
        }

        // 発火時刻を過ぎている場合
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // 端末の再起動で発火時間が過ぎていた場合、1回目は送信させる
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // 直接通知
                NotificationUtil.notify(context,
                        notificationId,
                        data.getTitle(),
                        data.getMessage(),
                        data.getSoundName(),
                        data.getAttachmentName(),
                        data.getUserInfo(),
                        data.getSummaryNotificationId());
            }
            // A past one-shot is not rescheduled.
            if (!isRepeat) {
                return;
            }
            // 繰り返し有 その週の設定時刻を過ぎた場合、７日後と判定
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isRepeat) {
            // 繰り返し有 ALARM_SERVICEは1週間で設定
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * 通知データからアラームのPendingIntentを生成する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @param data           通知データ
     * @return android.app.PendingIntent
     */
    static PendingIntent getAlarmPendingIntent(Context context, int notificationId, NotificationData data) {
        // The extras written here are the ones handleIntent reads back. The notification id is the
        // request code, so cancel and re-register reach the same alarm.
        boolean isRepeat = data.isRepeat();
        Intent intent;
        PendingIntent pendingIntent;
        intent = NotificationUtil.getNotificationIntent(context, isRepeat);
        intent.putExtra(NotificationUtil.INTENT_KEY, true);
        intent.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationUtil.INTENT_KEY_TITLE, data.getTitle());
        intent.putExtra(NotificationUtil.INTENT_KEY_MESSAGE, data.getMessage());
        intent.putExtra(NotificationUtil.INTENT_KEY_SOUND_NAME, data.getSoundName());
        intent.putExtra(NotificationUtil.INTENT_KEY_ATTACHMENT_NAME, data.getAttachmentName());
        intent.putExtra(NotificationUtil.INTENT_KEY_USER_INFO, data.getUserInfo());
        intent.putExtra(NotificationUtil.INTENT_KEY_SUMMARY_NOTIFICATION_ID, data.getSummaryNotificationId());

        pendingIntent = NotificationUtil.getPendingIntent(context, intent, notificationId, isRepeat);
        return pendingIntent;
    }

}
