package com.mellelia.oliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.github.anrwatchdog.ANRError;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.testsupport.Game;
import com.smrtbeat.SmartBeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchDogExecutionTest {
    @Test
    public void aHeldMainThreadIsReportedToSmartBeat() throws Exception {
        JackpotActivity activity = Game.start();
        ANRWatchDogExecution.start();
        // the main thread (this one) runs no message past the watchdog's 5 second timeout
        long deadline = System.currentTimeMillis() + 15_000;
        while (SmartBeat.getHandledExceptions().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        List<Object[]> reported = SmartBeat.getHandledExceptions();
        assertEquals(1, reported.size());
        assertSame(activity, reported.get(0)[0]);
        assertTrue(reported.get(0)[1] instanceof ANRError);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("ANR-WatchDog")) {
                thread.interrupt();
            }
        }
    }
}
