// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the engine is not rebuilt.
// It holds the current activity and prints and records every UnitySendMessage so a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private static final List<String[]> sSentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        synchronized (sSentMessages) {
            sSentMessages.add(new String[]{gameObject, methodName, message});
            sSentMessages.notifyAll();
        }
    }

    /** The messages sent so far, each as {gameObject, methodName, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sSentMessages) {
            return new ArrayList<>(sSentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sSentMessages) {
            sSentMessages.clear();
        }
    }
}
