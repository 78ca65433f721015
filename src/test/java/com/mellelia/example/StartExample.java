package com.mellelia.example;

import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Unity player's part and no more: Robolectric creates the app from the manifest, the player
 * launches JackpotActivity and takes it through resume, pause and resume again. Every
 * UnitySendMessage is printed as it is sent. Run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ActivityController<JackpotActivity> player = Robolectric.buildActivity(JackpotActivity.class);
        System.out.println("application: " + player.get().getApplication().getClass().getName());
        player.setup();
        System.out.println("JackpotActivity created and resumed; current activity: " + UnityPlayer.currentActivity);
        player.pause();
        System.out.println("JackpotActivity paused");
        player.resume();
        System.out.println("JackpotActivity resumed");
        System.out.println("UnitySendMessage calls: " + UnityPlayer.getSentMessages().size());
    }
}
