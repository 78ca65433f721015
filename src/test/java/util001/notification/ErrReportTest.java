package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrReportTest {
    private final List<Throwable> mEarlierHandled = new ArrayList<>();
    private Application mApp;
    private Thread.UncaughtExceptionHandler mSaved;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSaved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mEarlierHandled.add(e));
        ErrReport.start(mApp);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mSaved);
    }

    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = mApp.getPackageName();
        info.importance = importance;
        ActivityManager manager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(info));
    }

    private Notification crash() {
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), mEarlierHandled);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void aCrashInTheBackgroundPostsBootupStoppedAndReachesTheEarlierHandler() {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Notification notification = crash();
        assertNotNull(notification);
        assertEquals(mApp.getString(com.mellelia.jackpot.R.string.bootup_stopped),
                shadowOf(notification).getContentText().toString());
        assertSame(mApp, ErrReport.getApplicationContext());
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void aCrashInTheForegroundPostsNothingButReachesTheEarlierHandler() {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertNull(crash());
    }
}
