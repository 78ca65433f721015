/*
 * Starts an ANR watchdog whose listener reports each not-responding event to SmartBeat as a
 * handled exception.
 */
package com.mellelia.oliver;

import android.app.Activity;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.smrtbeat.SmartBeat;
import com.unity3d.player.UnityPlayer;

public class ANRWatchDogExecution {
	public static void start() {

		// Read once here, so later reports keep this activity even after the current one changes.
		final Activity activity = UnityPlayer.currentActivity;

		new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
			@Override
			public void onAppNotResponding(ANRError error) {
				SmartBeat.logHandledException(activity, error);
			}
		}).start();
	}
}
