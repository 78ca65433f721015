package util001.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * Tells the player that the game stopped when an exception is not caught, as ErrUtil's switches
 * say, and then hands the exception to the handler that was set before.
 */
public class ErrReport implements Thread.UncaughtExceptionHandler {
    private static final String CHANNEL_ID = "util001.notification.ErrReport";
    private static final int NOTIFICATION_ID = 0x02ab;

    private static Context sContext = null;

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private ErrReport(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    public static void start(Context context) {
        sContext = context;
        ErrUtil.setOption();
        if (ErrUtil.isErrorReportInit(ErrUtil.minApiNotif)) {
            Thread.setDefaultUncaughtExceptionHandler(new ErrReport(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            report();
        } catch (Throwable reportFailure) {
            // the earlier handler is reached whatever happens here
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void report() throws InterruptedException {
        if (ErrUtil.isNotification()) {
            if (ErrUtil.isOptionEnable(ErrUtil.useBackGroundNotif)
                    && ErrUtil.isAppStatus() == ErrUtil.APPSTATUS_BACKGROUND) {
                showNotification();
            } else if (ErrUtil.isOptionEnable(ErrUtil.useDirectNotif)) {
                showNotification();
                Thread.sleep(ErrUtil.DIRECT_NOTIFY_WAIT);
            }
        }
        if (ErrUtil.isOptionEnable(ErrUtil.useToast)) {
            String message = ErrUtil.isOptionEnable(ErrUtil.useCustomToast)
                    ? ErrUtil.callGetCustomToastMessage()
                    : sContext.getString(com.mellelia.jackpot.R.string.bootup_stopped);
            Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showNotification() {
        String text = sContext.getString(com.mellelia.jackpot.R.string.bootup_stopped);
        if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)) {
            text += "\n" + ErrUtil.callGetErrLogString();
        }
        NotificationManager manager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence label = sContext.getApplicationInfo().loadLabel(sContext.getPackageManager());
        Notification.Builder builder;
        // Android 8 and later drop a notification without a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(sContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(sContext);
        }
        builder.setSmallIcon(sContext.getApplicationInfo().icon)
                .setContentTitle(label)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
