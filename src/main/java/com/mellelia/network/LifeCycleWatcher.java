/*
 * Tracks whether the app process is in the foreground and runs registered callbacks when it
 * resumes or pauses. The single instance is created on the first getInstance call, and its
 * registration with the process lifecycle is posted to the main looper, since lifecycle observers
 * must be added on the main thread; events that occur before that post runs are not seen. onResume
 * and onPause set the static background flag first and then run every registered callback in the
 * order added.
 */
package com.mellelia.network;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LifeCycleWatcher implements DefaultLifecycleObserver {

    protected interface ResumeCallback {
        void execute();
    }

    protected interface PauseCallback {
        void execute();
    }

    private static LifeCycleWatcher instance;

    private static boolean isBackground;

    private final List<ResumeCallback> resumeCallbacks = Collections.synchronizedList(new ArrayList<>());
    private final List<PauseCallback> pauseCallbacks = Collections.synchronizedList(new ArrayList<>());

    private LifeCycleWatcher() {
    }

    protected void addResumeCallback(ResumeCallback callback) {
        resumeCallbacks.add(callback);
    }

    protected void addPauseCallback(PauseCallback callback) {
        pauseCallbacks.add(callback);
    }

    protected void clearCallback() {
        resumeCallbacks.clear();
        pauseCallbacks.clear();
    }

    protected static synchronized LifeCycleWatcher getInstance() {
        if (instance == null) {
            instance = new LifeCycleWatcher();
            // Posting lets getInstance be called from any thread, and it returns before the
            // observer is attached.
            new Handler(Looper.getMainLooper()).post(() ->
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(instance)
            );
        }
        return instance;
    }

    protected static boolean isBackground() {
        return isBackground;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        isBackground = false;
        for (ResumeCallback callback : resumeCallbacks) {
            callback.execute();
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        isBackground = true;
        for (PauseCallback callback : pauseCallbacks) {
            callback.execute();
        }
    }
}
