package com.mellelia.jackpot.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ローカル通知のアラームを受け取る。端末の再起動では登録済みのアラームを再登録する。時刻・タイムゾーンの変更では登録済みのアラームと保存データを取り消し、繰り返しのアラームだけを登録し直す
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            String[] ids = NotificationUtil.getNotificationIds(context);
            if (ids == null) {
                return;
            }
            for (String id : ids) {
                TimerNotificationService.startAlarm(context, Integer.parseInt(id), action);
            }
        } else {
            TimerNotificationService.handleIntent(context.getApplicationContext(), intent);
        }
    }
}
