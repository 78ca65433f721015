package com.mellelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.mellelia.testsupport.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());
    private final PostJsonListener mPostListener = (taskId, statusCode, resultData, isTimeout, isNetworkError, errorMessage) ->
            mHeard.add(taskId + " " + statusCode + " " + new String(resultData.result, StandardCharsets.UTF_8) + " "
                    + isTimeout + " " + isNetworkError + " " + errorMessage + " " + (Looper.myLooper() == Looper.getMainLooper()));
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        Game.start();
        mServer = new MockWebServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private String awaitHeard(int count) {
        Game.await(() -> mHeard.size() >= count);
        return mHeard.get(count - 1);
    }

    @Test
    public void postJsonReportsTheAnswerARefusedConnectionAndACancel() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(201).setBody("{\"ok\":true}"));
        UnityBridge.postJson(mPostListener, "t1", mServer.url("/api").toString(), "{\"id\":1}".getBytes(StandardCharsets.UTF_8), null, 0, 10);
        assertEquals("t1 201 {\"ok\":true} false false 201 true", awaitHeard(1));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"id\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));

        MockWebServer closed = new MockWebServer();
        closed.start();
        String refused = closed.url("/api").toString();
        closed.shutdown();
        UnityBridge.postJson(mPostListener, "t2", refused, new byte[0], "", 0, 10);
        assertEquals("t2 0  false true 1009 true", awaitHeard(2));

        mServer.enqueue(new MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS));
        UnityBridge.postJson(mPostListener, "t3", mServer.url("/api").toString(), new byte[0], null, 0, 10);
        mServer.takeRequest();
        UnityBridge.cancel("t3");
        assertEquals("t3 0  false true 1002 true", awaitHeard(3));
    }

    @Test
    public void downloadWritesResumesAndReportsItsSize() throws Exception {
        File file = new File(Game.start().getFilesDir(), "dl/map.bin");
        DownloadListener listener = new DownloadListener() {
            public void notifySendDelegate(String taskId) {
                mHeard.add("send");
            }

            public void notifyReceiveDelegate(String taskId) {
                mHeard.add("receive");
            }

            public void notifyProgressDelegate(String taskId, long progress) {
                mHeard.add("progress " + progress);
            }
        };
        mServer.enqueue(new MockResponse().setBody("0123456789"));
        assertEquals(10, UnityBridge.download(listener, "d1", mServer.url("/map.bin").toString(), file.getPath(), null, 0, 10, 5000, 5000));
        assertEquals(List.of("send", "receive", "progress 10"), mHeard);
        assertNull(mServer.takeRequest().getHeader("Range"));

        Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        mServer.enqueue(new MockResponse().setResponseCode(206).setBody("456789"));
        assertEquals(10, UnityBridge.download(listener, "d2", mServer.url("/map.bin").toString(), file.getPath(), null, 0, 10, 5000, 5000));
        assertEquals("bytes=4-", mServer.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // a server that ignores the Range header sends the whole file, which replaces the part
        Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        mServer.enqueue(new MockResponse().setBody("0123456789"));
        assertEquals(10, UnityBridge.download(listener, "d4", mServer.url("/map.bin").toString(), file.getPath(), null, 0, 10, 5000, 5000));
        assertEquals("bytes=4-", mServer.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // the game polls the size from another thread while the download runs
        file.delete();
        mServer.enqueue(new MockResponse().setBody(new String(new char[40000])).throttleBody(8192, 100, TimeUnit.MILLISECONDS));
        AtomicLong polled = new AtomicLong();
        Thread game = new Thread(() -> UnityBridge.download(listener, "d3", mServer.url("/big").toString(), file.getPath(), null, 0, 40000, 5000, 5000));
        game.start();
        while (game.isAlive()) {
            polled.set(Math.max(polled.get(), UnityBridge.getCurrentFileSize("d3")));
            Thread.sleep(20);
        }
        assertTrue(polled.get() > 0 && polled.get() < 40000);
        assertEquals(40000, file.length());
        assertEquals(0, UnityBridge.getCurrentFileSize("d3"));
    }
}
