package com.mellelia.jackpot.asset;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Flushes DownloadConfig's FileSystem every flush interval.
 */
public class FileSystemFlushTimerTask extends TimerTask {
	private static final Timer sTimer = new Timer("FileSystemFlushTimer", true);

	/** 定期フラッシュを開始する */
	public static TimerTask startTimer() {
		long intervalMillis = DownloadConfig.getInstance().getFileSystemFlushIntervalSeconds() * 1000L;
		TimerTask task = new FileSystemFlushTimerTask();
		sTimer.schedule(task, intervalMillis, intervalMillis);
		return task;
	}

	/** 定期フラッシュを停止する */
	public static void stopTimer(TimerTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	@Override
	public void run() {
		DownloadConfig.getInstance().getFileSystem().flush();
	}
}
