package com.mellelia.jackpot.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.testsupport.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String[] KEYS = {"reward", "stage"};
    private static final String[] VALUES = {"gold", "3"};
    private ActivityController<JackpotActivity> mController;
    private Context mApp;
    private AlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        Game.start();
        mController = Robolectric.buildActivity(JackpotActivity.class).setup();
        mApp = mController.get().getApplication();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        UnityBridge.initialize();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(mAlarms).getScheduledAlarms();
    }

    /** The system fires the alarm. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        alarm.operation.send();
        Game.await(() -> true);
    }

    @Test
    public void initializeMakesTheChannelThatTheUserCanTurnOff() {
        assertTrue(UnityBridge.isEnabledNotificationByUser());
        NotificationChannel channel = mNotifications.getNotificationChannel(mApp.getString(R.string.jackpot_default_notification_channel_id));
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        mNotifications.createNotificationChannel(channel);
        assertFalse(UnityBridge.isEnabledNotificationByUser());
        mNotifications.deleteNotificationChannel(channel.getId());
        assertFalse(UnityBridge.isEnabledNotificationByUser());
    }

    @Test
    public void aOneTimeNotificationFiresOnceInTheBackgroundOrTheForeground() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(UnityBridge.setLocalNotification(7, "Harbor", "Your ship is back", 60, null, null, KEYS, VALUES, -1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);

        mController.pause().stop();
        fire(alarm);
        assertEquals("Your ship is back", shadowOf(shadowOf(mNotifications).getNotification(7)).getContentText().toString());
        assertNull(NotificationUtil.getNotificationData(mApp, 7));

        assertTrue(UnityBridge.setLocalNotification(8, "Harbor", "Again", 1, null, null, KEYS, VALUES, -1));
        mController.start().resume();
        fire(alarms().get(alarms().size() - 1));
        assertEquals("{\"reward\":\"gold\",\"stage\":\"3\"}", new org.json.JSONObject(Game.awaitMessage("OnReceiveNotification"))
                .getJSONObject("user_info").toString());
        assertNull(shadowOf(mNotifications).getNotification(8));
    }

    @Test
    public void aWeeklyNotificationRepeatsAtItsJapaneseTimeAndKeepsItsData() throws Exception {
        assertTrue(UnityBridge.setLocalNotificationRepeatable(9, "Market", "New wares", Calendar.FRIDAY, 21, 30, null, null, KEYS, VALUES, 5));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar jst = Calendar.getInstance(TimeZone.getTimeZone("JST"));
        jst.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.FRIDAY, jst.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, jst.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, jst.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        mController.pause().stop();
        fire(alarm);
        assertNotNull(shadowOf(mNotifications).getNotification(9));
        assertNotNull(NotificationUtil.getNotificationData(mApp, 9));
    }

    @Test
    public void cancelAndCancelAllRemoveAlarmsAndData() {
        UnityBridge.setLocalNotification(1, "a", "b", 600, null, null, KEYS, VALUES, -1);
        UnityBridge.setLocalNotificationRepeatable(2, "c", "d", Calendar.MONDAY, 8, 0, null, null, KEYS, VALUES, -1);
        UnityBridge.setLocalNotification(3, "e", "f", 600, null, null, KEYS, VALUES, -1);
        UnityBridge.cancelLocalNotification(1);
        assertEquals(2, alarms().size());
        assertNull(NotificationUtil.getNotificationData(mApp, 1));
        UnityBridge.cancelAllLocalNotifications();
        Game.await(() -> true);
        assertTrue(alarms().isEmpty());
        assertNull(NotificationUtil.getNotificationData(mApp, 2));
        assertNull(NotificationUtil.getNotificationIds(mApp));
    }

    @Test
    public void bootRegistersTheAlarmsAgainAndATimeChangeDropsOneTimeOnes() {
        UnityBridge.setLocalNotification(1, "a", "b", 600, null, null, KEYS, VALUES, -1);
        UnityBridge.setLocalNotificationRepeatable(2, "c", "d", Calendar.MONDAY, 8, 0, null, null, KEYS, VALUES, -1);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            mAlarms.cancel(alarm.operation);
        }
        new LocalNotificationReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms().size());

        new LocalNotificationReceiver().onReceive(mApp, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms().get(0).getIntervalMs());
        assertNull(NotificationUtil.getNotificationData(mApp, 1));
    }

    @Test
    public void aTapOnANotificationIsSentOnCreateAndOnNewIntent() {
        Intent tap = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())
                .putExtra(NotificationUtil.INTENT_KEY, true).putExtra(NotificationUtil.INTENT_KEY_USER_INFO, "reward:gold");
        Robolectric.buildActivity(JackpotActivity.class, tap).setup();
        assertTrue(Game.awaitMessage("OnLaunchedWithNotification").contains("\"user_info\":{\"reward\":\"gold\"}"));

        mController.newIntent(tap);
        assertEquals(2, Game.messages("OnLaunchedWithNotification").size());
        mController.newIntent(new Intent());
        assertEquals(2, Game.messages("OnLaunchedWithNotification").size());
    }

    @Test
    public void aTappedPushMessageIsQueuedForTheForwardingService() {
        JobScheduler jobs = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(forwardingJobs(jobs).isEmpty());
        Intent push = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())
                .putExtra("from", "sender-1").putExtra("google.message_id", "m-1").setData(Uri.parse("jackpot://event/7"));
        Robolectric.buildActivity(JackpotActivity.class, push).setup();
        assertEquals(1, forwardingJobs(jobs).size());
    }

    private static List<JobInfo> forwardingJobs(JobScheduler jobs) {
        List<JobInfo> result = new ArrayList<>();
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(MessageForwardingJobIntentService.class.getName())) {
                result.add(job);
            }
        }
        return result;
    }

    @Test
    public void aForwardedPushMessageIsWrittenOnlyWithSenderAndId() throws Exception {
        MessageForwardingJobIntentService service = Robolectric.buildService(MessageForwardingJobIntentService.class).create().get();
        service.onHandleWork(new Intent(MessageForwardingJobIntentService.ACTION_MESSAGE_JOB_INTENT)
                .putExtra("from", "sender-1").putExtra("google.message_id", "m-1"));
        service.onHandleWork(new Intent(MessageForwardingJobIntentService.ACTION_MESSAGE_JOB_INTENT).putExtra("from", "sender-2"));
        List<String> lines = Files.readAllLines(new File(mApp.getFilesDir(), MessageWriter.MESSAGES_FILE).toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("\"from\":\"sender-1\"") && lines.get(0).contains("\"messageId\":\"m-1\""));
    }
}
