/*
 * Runs a bulk download inside a WorkManager worker that is promoted to a foreground service.
 * enqueueDownloadWork stores the request data in a static map under a fresh UUID, passes only that
 * UUID as work input, and enqueues unique work that replaces any earlier work for the package. On
 * its first attempt, doWork looks the data up and starts a BulkDownloader through the controller.
 * It then blocks its thread until the downloader's completion listener fires, removes the map
 * entry and reports success. The foreground notice uses the shared notification's ongoing id and
 * downloading text.
 */
package com.mellelia.network;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BackgroundDownloadWorker extends Worker {

    /**
     * Input-data key whose value is the map key for this work's download data.
     */
    protected final static String KEY_WORK_ID = "workId";
    /**
     * Work input Data holds only simple values such as strings, so the data object stays in this
     * process-wide map keyed by work id. If the process is restarted, the map is empty and doWork
     * finds null and downloads nothing.
     */
    protected static Map<String, BackgroundDownloadData> downloadDataList =
            Collections.synchronizedMap(new HashMap<String, BackgroundDownloadData>());

    /**
     * Guards isDownloadFinished, which the completion listener sets from the downloader's thread.
     */
    private final Object lockObject = new Object();
    private boolean isDownloadFinished = false;

    public BackgroundDownloadWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueDownloadWork(BackgroundDownloadData downloadData) {
        // Clearing first leaves only the newest request in the map, matching the REPLACE policy
        // below, which cancels earlier work.
        downloadDataList.clear();

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        final String uniqueWorkName =
                context.getPackageName() + ".WorkManager";

        final String workId = UUID.randomUUID().toString();
        Data inputData = new Data.Builder()
                .putString(KEY_WORK_ID, workId)
                .build();
        downloadDataList.put(workId, downloadData);

        OneTimeWorkRequest downloadWorkRequest =
                new OneTimeWorkRequest.Builder(BackgroundDownloadWorker.class)
                        .setInputData(inputData)
                        .build();

        // REPLACE cancels any queued or running work with this name and enqueues this request in
        // its place.
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                downloadWorkRequest);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Later run attempts skip the download and report success at once.
        if (getRunAttemptCount() == 0) {
            final String workId = getInputData().getString(KEY_WORK_ID);
            BackgroundDownloadData downloadData = downloadDataList.get(workId);
            // Blocks this worker thread until the downloader signals completion or the wait is
            // interrupted.
            download(workId, downloadData);

            // downloadDataを解放
            downloadDataList.remove(workId);
        }

        return Result.success();
    }

    private void download(String workId, BackgroundDownloadData downloadData) {
        if (downloadData == null) {
            return;
        }

        // Re-apply the foreground info whenever the app is paused during a download
        LifeCycleWatcher.getInstance().addPauseCallback(new LifeCycleWatcher.PauseCallback() {
            @Override
            public void execute() {
                // The callback can fire after the download has ended; the controller check keeps
                // that from promoting the worker again.
                if (BackgroundDownloadController.getInstance().isInProgress()) {
                    setForeground();
                }
            }
        });

        // Promotes the worker before the transfer starts, so the whole download runs with the
        // ongoing notice shown.
        setForeground();

        BulkDownloader downloader =
                new BulkDownloader(downloadData, new BulkDownloader.CompletionListener() {
                    @Override
                    public void onComplete() {
                        synchronized (lockObject) {
                            isDownloadFinished = true;
                            lockObject.notifyAll();
                        }
                    }
                }
        );
        // Completion is reported back to this worker only through the listener above.
        BackgroundDownloadController.getInstance().startDownload(downloader);

        // The flag keeps an onComplete that fires before wait() is reached from being lost.
        synchronized (lockObject) {
            try {
                while (!isDownloadFinished) {
                    lockObject.wait();  // wait for downloader finish.
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; doWork still removes the data and returns
                // success.
                Logger.e(e);
            }
        }
    }

    // Mark the Worker as important
    private void setForeground() {
        try {
            // get() blocks until the foreground switch has been applied; failures are only logged
            // and the download continues.
            setForegroundAsync(createForegroundInfo()).get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.e(e);
        }
    }

    private ForegroundInfo createForegroundInfo() {
        int foregroundInfoNotificationId =
                BackgroundDownloadNotification.getInstance().getForegroundInfoNotificationId();
        String notificationDownloadingText =
                BackgroundDownloadNotification.getInstance().notificationDownloadingText;
        Notification notification =
                BackgroundDownloadNotification.getInstance().getNotification(notificationDownloadingText, true);
        // From Android Q a foreground service type can be given; this worker declares data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(foregroundInfoNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(foregroundInfoNotificationId, notification);
        }
    }
}
