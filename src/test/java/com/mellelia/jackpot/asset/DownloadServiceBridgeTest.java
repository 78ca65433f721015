package com.mellelia.jackpot.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.mellelia.jackpot.FileSystem;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.testsupport.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceBridgeTest {
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());
    private final DownloadListener mListener = (fileId, status, resultKind, responseCode, bytes, total, message) ->
            mHeard.add(fileId + " " + status + " " + resultKind + " " + responseCode + " " + bytes + "/" + total);
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<>());
    private MockWebServer mServer;
    private JackpotActivity mActivity;
    private DownloadService mService;
    private DownloadServiceBridge mBridge;

    @Before
    public void setUp() throws Exception {
        mActivity = Game.start();
        mServer = new MockWebServer();
        // the asset server: /slow waits until released, /missing is 404, /broken is 500
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                mServed.add(path);
                if (path.startsWith("/slow")) {
                    mRelease.await(20, TimeUnit.SECONDS);
                } else if (path.equals("/missing")) {
                    return new MockResponse().setResponseCode(404);
                } else if (path.equals("/broken")) {
                    return new MockResponse().setResponseCode(500);
                } else if (path.equals("/late")) {
                    return new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS);
                } else if (path.equals("/rest")) {
                    // the first try breaks off in the middle of the body
                    return Collections.frequency(mServed, path) == 1
                            ? new MockResponse().setResponseCode(206).setBody("dXXXXXXX").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                            : new MockResponse().setResponseCode(206).setBody("def");
                }
                return new MockResponse().setBody("asset:" + path);
            }
        });
        mServer.start();
        ReflectionHelpers.setStaticField(DownloadServiceBridge.class, "sInstance", null);
        DownloadConfig.getInstance().setDownloadDataOffset(0);
        // a new run: no records are read yet
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileSystem.class, "sInstances")).clear();
        // Android's part: the service that binding starts, and its binder for the connection
        mService = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mActivity, DownloadService.class), mService.onBind(new Intent()));
        mBridge = DownloadServiceBridge.getInstance(mActivity);
    }

    @After
    public void tearDown() throws Exception {
        mRelease.countDown();
        mServer.shutdown();
    }

    /** The game requests right after this, before the service is bound. */
    private void initialize(int timeout, int workers, int retries) {
        mBridge.initialize(mListener, timeout, workers, retries, 1, "assets", true);
    }

    private String records() throws Exception {
        return new String(Files.readAllBytes(new File(mActivity.getFilesDir(), "assets").toPath()), StandardCharsets.UTF_8);
    }

    private String path(String name) {
        return new File(mActivity.getFilesDir(), "dl/" + name).getPath();
    }

    private void request(String name, int priority) {
        mBridge.requestDownload(mServer.url("/" + name).toString(), name, path(name), priority, "tag-" + name, 7);
    }

    /** The last thing heard of the file once it is finished (status 3). */
    private String awaitFinished(String fileId) {
        Game.await(() -> finished(fileId) != null);
        return finished(fileId);
    }

    private String finished(String fileId) {
        synchronized (mHeard) {
            for (String heard : mHeard) {
                if (heard.startsWith(fileId + " 3 ")) {
                    return heard;
                }
            }
        }
        return null;
    }

    @Test
    public void aRequestIsDownloadedReportedAndRecorded() throws Exception {
        initialize(10, 2, 0);
        request("a.bin", 0);
        assertEquals("a.bin 3 1 200 12/12", awaitFinished("a.bin"));
        assertEquals(List.of("a.bin 1 0 0 0/0", "a.bin 2 0 200 12/12", "a.bin 3 1 200 12/12"), mHeard);
        assertEquals("asset:/a.bin", new String(Files.readAllBytes(new File(path("a.bin")).toPath()), StandardCharsets.UTF_8));
        assertEquals("bytes=0-", mServer.takeRequest().getHeader("Range"));
        assertEquals("{\"a.bin\":{\"tag\":\"tag-a.bin\",\"version\":7}}", records());
    }

    @Test
    public void theRecordsOfAnEarlierRunSurviveTheFlushOfAFailedDownload() throws Exception {
        String earlier = "{\"old.bin\":{\"tag\":\"t\",\"version\":1}}";
        Files.write(new File(mActivity.getFilesDir(), "assets").toPath(), earlier.getBytes(StandardCharsets.UTF_8));
        initialize(10, 1, 0);
        request("missing", 0);
        awaitFinished("missing");
        assertEquals(earlier, records());
    }

    @Test
    public void theWaitingRequestsStartByPriorityPastACancelledHead() {
        initialize(10, 1, 0);
        request("slow", 0);
        Game.await(() -> mServed.size() == 1);
        request("x", 9);
        request("y", 1);
        request("z", 5);
        mBridge.cancelDownload("x");
        mRelease.countDown();
        awaitFinished("y");
        assertEquals(List.of("/slow", "/z", "/y"), mServed);
    }

    @Test
    public void errorsTimeoutsAndCancelsReportTheirKinds() {
        initialize(1, 4, 0);
        request("slow", 0);
        Game.await(() -> mServed.contains("/slow"));
        mBridge.cancelDownload("slow");
        mRelease.countDown();
        request("missing", 0);
        request("late", 0);
        assertTrue(awaitFinished("slow").startsWith("slow 3 2 "));
        assertEquals("missing 3 4 404 0/0", awaitFinished("missing"));
        assertTrue(awaitFinished("late").startsWith("late 3 5 "));
    }

    @Test
    public void retriesStopAtTheRetryCount() {
        initialize(10, 1, 2);
        request("broken", 0);
        assertEquals("broken 3 4 500 0/0", awaitFinished("broken"));
        assertEquals(3, mServer.getRequestCount());
    }

    @Test
    public void aDataOffsetAsksForTheRestAndAppends() throws Exception {
        initialize(10, 1, 1);
        new File(path("rest")).getParentFile().mkdirs();
        Files.write(new File(path("rest")).toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        mBridge.SetDownloadDataOffset(3);
        request("rest", 0);
        assertEquals("rest 3 1 206 3/3", awaitFinished("rest"));
        assertEquals("bytes=3-", mServer.takeRequest().getHeader("Range"));
        assertEquals("abcdef", new String(Files.readAllBytes(new File(path("rest")).toPath()), StandardCharsets.UTF_8));

        // a server that ignores the Range header sends the whole file, which replaces the part
        Files.write(new File(path("whole")).toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        request("whole", 0);
        assertEquals("whole 3 1 200 12/12", awaitFinished("whole"));
        assertEquals("asset:/whole", new String(Files.readAllBytes(new File(path("whole")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pauseShowsTheNoticeOnlyWithWorkAndResumeSendsWhatWaited() {
        initialize(10, 1, 0);
        Game.await(() -> true);
        mBridge.onApplicationPause(true);
        assertNull(shadowOf(mService).getLastForegroundNotification());
        mBridge.onApplicationPause(false);

        request("slow", 0);
        Game.await(() -> mServed.size() == 1);
        mBridge.onApplicationPause(true);
        mService.onUnbind(new Intent());
        assertNotNull(shadowOf(mService).getLastForegroundNotification());
        mRelease.countDown();
        Game.await(() -> shadowOf(mService).isForegroundStopped());
        assertNull(finished("slow"));

        mBridge.onApplicationPause(false);
        mService.onRebind(new Intent());
        assertTrue(awaitFinished("slow").startsWith("slow 3 1 200"));
    }

    @Test
    public void aRequestThatNeverGetsTheServiceFinishesWithAnError() {
        initialize(10, 1, 0);
        Game.await(() -> true);
        mBridge.onApplicationPause(true);
        request("a.bin", 0);
        assertEquals("a.bin 3 8 0 0/0", awaitFinished("a.bin"));
    }

    @Test
    public void tappingTheNoticeCancelsEverything() {
        initialize(10, 1, 0);
        request("slow", 0);
        Game.await(() -> mServed.size() == 1);
        request("waiting", 0);
        mService.onApplicationPause(true);
        Notification notice = shadowOf(mService).getLastForegroundNotification();
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        mService.onStartCommand(tap, 0, 1);
        mRelease.countDown();
        mService.onApplicationPause(false);
        assertTrue(awaitFinished("slow").startsWith("slow 3 2 "));
        assertFalse(mServed.contains("/waiting"));
    }
}
