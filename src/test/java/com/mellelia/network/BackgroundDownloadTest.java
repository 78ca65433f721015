package com.mellelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.testsupport.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The background downloads run on the real WorkManager, started as the app's manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());
    private final BackgroundDownloadListener mListener = new BackgroundDownloadListener() {
        public void onComplete(long unixtime) {
            mHeard.add("complete " + unixtime + " " + UnityBridge.getDownloadCount() + " " + UnityBridge.getDownloadedFileCount()
                    + " " + UnityBridge.getTotalDownloadFileSize() + " " + UnityBridge.getTotalDownloadedFileSize());
        }

        public void onError(String[] urlList, String[] headerList, String[] filePathList, long[] expectedFileSizeList,
                int[] timeoutList, int[] readWriteTimeoutList, int maxConnection, String tempDirPath, String[] assetPackNames) {
            mHeard.add("error " + Arrays.toString(urlList) + " " + Arrays.toString(expectedFileSizeList) + " " + maxConnection);
        }

        public void onFatalError(String message) {
            mHeard.add("fatal " + message);
        }

        public void onCancel() {
            mHeard.add("cancel");
        }
    };
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<>());
    private MockWebServer mServer;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                mServed.add(request.getPath());
                if (request.getPath().endsWith("/same.dat")) {
                    return new MockResponse().setBody("file" + request.getPath()).throttleBody(4, 50, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                if (request.getPath().equals("/slow")) {
                    return new MockResponse().setBody(new String(new char[4000])).throttleBody(100, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                return new MockResponse().setBody("file" + request.getPath());
            }
        });
        mServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the app runs in its default process, and the manifest's provider starts
        // WorkManager and ProcessLifecycleOwner
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        mDir = new File(app.getFilesDir(), "bg");
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private void download(String... names) {
        String[] urls = new String[names.length];
        String[] headers = new String[names.length];
        String[] paths = new String[names.length];
        long[] sizes = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = mServer.url("/" + names[i]).toString();
            headers[i] = "X-Game:captain";
            paths[i] = new File(mDir, names[i]).getPath();
            sizes[i] = names[i].equals("slow") ? 4000 : ("file/" + names[i]).length() + (names[i].startsWith("short") ? 5 : 0);
        }
        int[] timeouts = {5000};
        UnityBridge.backgroundDownloads(urls, headers, paths, sizes, timeouts, timeouts, 2, new File(mDir, "tmp").getPath(), false);
    }

    private static int poolThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("pool-") ? 1 : 0;
        }
        return count;
    }

    private String awaitHeard(int count) {
        Game.await(() -> mHeard.size() >= count);
        return mHeard.get(count - 1);
    }

    @Test
    public void batchesCompleteFailAndCancelWithTheirNotices() throws Exception {
        ActivityController<JackpotActivity> controller = Robolectric.buildActivity(JackpotActivity.class).setup();
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        UnityBridge.initialize();
        int completedId = BackgroundDownloadNotification.getInstance().getCompletedNotificationId();

        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "");
        long before = System.currentTimeMillis() / 1000;
        download("a.dat", "b.dat");
        String complete = awaitHeard(1);
        assertTrue(complete, complete.matches("complete \\d+ 2 2 20 20"));
        assertTrue(Long.parseLong(complete.split(" ")[1]) >= before);
        assertEquals("file/a.dat", new String(java.nio.file.Files.readAllBytes(new File(mDir, "a.dat").toPath())));
        assertEquals("captain", mServer.takeRequest().getHeader("X-Game"));
        assertEquals(null, shadowOf(notifications).getNotification(completedId));
        // the batch's download threads end with it
        Game.await(() -> poolThreads() == 0);

        // in the background: the error text is empty, so no notice
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(LifeCycleWatcher.isBackground());
        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "");
        download("c.dat", "short.dat");
        assertEquals("error [" + mServer.url("/short.dat") + "] [19] 2", awaitHeard(2));
        assertEquals(null, shadowOf(notifications).getNotification(completedId));

        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "Failed");
        download("d.dat");
        assertTrue(awaitHeard(3).startsWith("complete "));
        assertEquals("Done", shadowOf(shadowOf(notifications).getNotification(completedId)).getContentText().toString());

        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "Failed");
        download("slow");
        Game.await(() -> UnityBridge.getTotalDownloadedFileSize() > 0);
        // a second batch while one runs is refused and not started
        download("e.dat");
        assertEquals("cancel", awaitHeard(4));
        UnityBridge.cancelBackgroundDownloads();
        assertEquals("cancel", awaitHeard(5));
        assertFalse(mServed.contains("/e.dat"));
        assertTrue(UnityBridge.getAssetPackLocations(new String[]{"pack"}).isEmpty());
    }

    @Test
    public void anEmptyBatchCompletesAtOnce() {
        Robolectric.buildActivity(JackpotActivity.class).setup();
        UnityBridge.initialize();
        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "");
        download();
        assertTrue(awaitHeard(1).matches("complete \\d+ 0 0 0 0"));
    }

    @Test
    public void sameNamesInOtherFoldersKeepTheirOwnFiles() throws Exception {
        Robolectric.buildActivity(JackpotActivity.class).setup();
        UnityBridge.initialize();
        UnityBridge.initBackgroundDownload(mListener, "Downloading", "Done", "");
        download("x/same.dat", "y/same.dat");
        assertTrue(awaitHeard(1).startsWith("complete "));
        assertEquals("file/x/same.dat", new String(java.nio.file.Files.readAllBytes(new File(mDir, "x/same.dat").toPath())));
        assertEquals("file/y/same.dat", new String(java.nio.file.Files.readAllBytes(new File(mDir, "y/same.dat").toPath())));
    }

    @Test
    public void theNoticeKeepsTheAppIconWithoutMetaData() {
        JackpotActivity activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        Notification notice = BackgroundDownloadNotification.getInstance().getNotification("Downloading", true);
        assertEquals(activity.getApplicationInfo().icon, notice.getSmallIcon().getResId());
    }
}
