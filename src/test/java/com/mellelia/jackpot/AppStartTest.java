package com.mellelia.jackpot;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import jp.mellelia.captain283.EntryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theAppStartsAndJackpotActivityIsResumed() {
        ActivityController<JackpotActivity> controller = Robolectric.buildActivity(JackpotActivity.class).setup();
        assertTrue(controller.get().getApplication() instanceof EntryApplication);
        assertSame(controller.get(), UnityPlayer.currentActivity);
    }
}
