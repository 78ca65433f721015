/*
 * Builds and posts the download notifications for a Unity-hosted app, taking its context from
 * UnityPlayer.currentActivity every time. One shared instance holds three message texts that other
 * classes set. getNotification turns a text into a notification on a channel with no sound or
 * vibration, titled with the app label, using a configurable small icon, and opening the app's
 * launch activity when tapped. The ongoing download notice has an id derived from the package
 * name. notifyFinish cancels that notice and, only while the app is in the background, posts a
 * separate result notice under the next id.
 */
package com.mellelia.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class BackgroundDownloadNotification {

    /**
     * Manifest meta-data key whose integer value, when present and nonzero, is used as the small
     * icon resource.
     */
    private static final String META_CUSTOM_ICON =
            "com.mellelia.network.notification.small_icon";
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of message
     * texts.
     */
    private static BackgroundDownloadNotification instance;

    /**
     * Computed when the class is initialized, so currentActivity must already be set the first
     * time this class is used; the channel and every builder use the same id.
     */
    private static final String DEFAULT_CHANNEL_ID =
            UnityPlayer.currentActivity.getPackageName() + ".DownloadNotificationChannel";

    /**
     * Text of the ongoing foreground notice; the worker reads this field directly.
     */
    protected String notificationDownloadingText;
    /**
     * Posted by notifyFinish after a successful download while the app is backgrounded; null or
     * empty posts nothing.
     */
    protected String notificationCompleteText;
    /**
     * Posted by notifyFinish after a failed download while the app is backgrounded; null or empty
     * posts nothing.
     */
    protected String notificationErrorText;

    protected static synchronized BackgroundDownloadNotification getInstance() {
        if (instance == null) {
            instance = new BackgroundDownloadNotification();
        }
        return instance;
    }

    private BackgroundDownloadNotification() {
    }

    /**
     * The hash of "<package>.Notification" is the same on every call, so each post with this id
     * replaces the previous one. It may be any int, including a negative one.
     */
    protected int getForegroundInfoNotificationId() {
        String packageName =
                UnityPlayer.currentActivity.getApplicationContext().getPackageName();
        String notificationId = packageName + ".Notification";
        return notificationId.hashCode();
    }

    protected int getCompletedNotificationId() {
        // One above the foreground id, so the result notice is a separate notification and
        // survives the cancel in notifyFinish; int addition wraps if the hash is
        // Integer.MAX_VALUE.
        return getForegroundInfoNotificationId() + 1;
    }

    /**
     * isContinuous makes the notice ongoing, so the user cannot swipe it away; auto-cancel removes
     * it once it is tapped.
     */
    protected Notification getNotification(final String text, final boolean isContinuous) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Channels exist only from API 26. The channel is created on every build so it exists
        // before the builder refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        final String appName = context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo())
                .toString();

        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(text)
                .setTicker(text)
                .setSmallIcon(getSmallIconResId(context))
                .setContentIntent(getContentIntent(context))
                .setOngoing(isContinuous)
                .setAutoCancel(true)
                .build();
    }

    protected void notifyFinish(final boolean isCompleted) {
        // While the controller reports a download in progress, nothing changes and the ongoing
        // notice stays.
        if (BackgroundDownloadController.getInstance().isInProgress()) {
            return;
        }

        cancel(getForegroundInfoNotificationId());

        // When the app is in the foreground, only the ongoing notice is removed and no result
        // notice is posted.
        if (LifeCycleWatcher.isBackground()) {
            final int notificationId = getCompletedNotificationId();
            final String text = isCompleted ?
                    notificationCompleteText : notificationErrorText;
            if (text != null && !text.isEmpty()) {
                notify(notificationId, text);
            }
        }
    }

    protected void notify(int notificationId, final String text) {
        NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity
                .getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted as not ongoing, so the user can dismiss the result notice.
        manager.notify(notificationId, getNotification(text, false));
    }

    protected void cancel(int notificationId) {
        NotificationManager manager = (NotificationManager) UnityPlayer
                .currentActivity
                .getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    private void createChannel() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Name shown for this channel in the system notification settings.
        final String channelName = "Download Info";
        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel channel =
                new NotificationChannel(DEFAULT_CHANNEL_ID, channelName, importance);

        // suppress vibration
        channel.enableVibration(false);

        // suppress sound
        channel.setSound(null, null);

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private PendingIntent getContentIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        // Launch intent of this app's own package; setFlags replaces any flags it carried with
        // single-top alone.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; UPDATE_CURRENT
        // makes request code 0 carry the latest intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, launchIntent, flags);
    }

    /**
     * Falls back in order: the manifest meta-data value, then the app's own icon, then the
     * platform default icon, with zero meaning not found at each step. For example, with no
     * meta-data and an app icon of 0, the result is sym_def_app_icon.
     */
    private static int getSmallIconResId(Context context) {
        int smallIconResId = 0;
        int defaultSmallIconResId = android.R.drawable.sym_def_app_icon;

        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data; the app icon is used then.
            if (appInfo.metaData != null) {
                smallIconResId = appInfo.metaData.getInt(META_CUSTOM_ICON);
            }

            if (smallIconResId == 0) {
                smallIconResId = appInfo.icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (smallIconResId == 0) {
                smallIconResId = defaultSmallIconResId;
            }
        } finally {
            // The finally block guarantees a nonzero id even when lookup succeeded but both the
            // meta-data value and the app icon were 0.
            if (smallIconResId == 0) {
                smallIconResId = defaultSmallIconResId;
            }
        }

        return smallIconResId;
    }
}
