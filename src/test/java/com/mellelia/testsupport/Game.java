package com.mellelia.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the game does in the tests: it starts the activity and waits for answers. */
public final class Game {
    private Game() {
    }

    /** Starts JackpotActivity as the Unity player does, and forgets earlier messages. */
    public static JackpotActivity start() {
        UnityPlayer.clearSentMessages();
        return Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; await(() -> true) runs what is queued. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The messages that reached the Unity method. */
    public static List<String> messages(String methodName) {
        List<String> result = new ArrayList<>();
        for (String[] message : UnityPlayer.getSentMessages()) {
            if (message[1].equals(methodName)) {
                result.add(message[2]);
            }
        }
        return result;
    }

    /** Waits for the first message to the Unity method. */
    public static String awaitMessage(String methodName) {
        await(() -> !messages(methodName).isEmpty());
        return messages(methodName).get(0);
    }
}
