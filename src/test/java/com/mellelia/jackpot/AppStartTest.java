package com.mellelia.jackpot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mellelia.jackpot.notification.ActivityCallback;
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
    public void theAppStartsAndTheActivityHooksFollowTheLifecycle() {
        ActivityController<JackpotActivity> controller = Robolectric.buildActivity(JackpotActivity.class).setup();
        assertTrue(controller.get().getApplication() instanceof EntryApplication);
        assertSame(controller.get(), UnityPlayer.currentActivity);
        // the hooks of the class that the manifest's meta-data names get the lifecycle calls
        assertFalse(ActivityCallback.sInBackground);
        controller.pause().stop();
        assertTrue(ActivityCallback.sInBackground);
    }
}
