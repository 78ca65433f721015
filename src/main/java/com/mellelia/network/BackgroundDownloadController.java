/*
 * Coordinates background downloads through one shared controller. startDownload admits at most one
 * downloader of each class and runs each on its own thread, while the progress getters sum over
 * the registered downloaders and setErrorData collects failure reports. finishDownload returns
 * early while any downloader is still in progress; once none is, it posts the finish notification,
 * picks the cancel, error or complete callback, and then clears the list, error data, listener and
 * cancel flag, so a listener has to be set again for the next run. The completed notification is
 * dismissed on creation and on each resume reported by LifeCycleWatcher.
 */
package com.mellelia.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundDownloadController {
    private static BackgroundDownloadController instance;
    private final List<BackgroundDownloader> downloaderList;

    private BackgroundDownloadListener listener = null;

    private BackgroundDownloadData errorData = null;

    private boolean isCanceled = false;
    private final BackgroundDownloadNotification notification;

    /**
     * Cancelling at construction and again on each resume removes a completed notification left
     * from an earlier run.
     */
    private BackgroundDownloadController() {
        notification = BackgroundDownloadNotification.getInstance();
        notification.cancel(notification.getCompletedNotificationId());
        LifeCycleWatcher.getInstance().addResumeCallback(()-> {
            notification.cancel(notification.getCompletedNotificationId());
        });
        downloaderList = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one.
     */
    protected static synchronized BackgroundDownloadController getInstance () {
        if (instance == null) {
            instance = new BackgroundDownloadController();
        }
        return instance;
    }

    @SuppressWarnings("unused")
    public void setListener(BackgroundDownloadListener newListener) {
        listener = newListener;
    }

    /**
     * A duplicate downloader class triggers onCancel and is not started. The loop needs a listener
     * to be set, otherwise it throws a NullPointerException. A downloader that is not started is
     * post-processed at once, so whoever waits for its completion is released.
     */
    @SuppressWarnings("unused")
    public synchronized void startDownload(final BackgroundDownloader downloader) {
        // すでに同じOSのDownloaderが設定されていたらできなかったことにする
        for (BackgroundDownloader setDownloader : downloaderList) {
            // Compared by runtime class, so two instances of the same downloader class never run
            // together.
            if (setDownloader.getClass().equals(downloader.getClass())) {
                listener.onCancel();
                downloader.postProcess();
                return;
            }
        }

        // isCanceledの場合はできなかったことにする
        if (isCanceled()) {
            downloader.postProcess();
            return;
        }

        // Registered before the thread starts, so isInProgress and the count getters include it
        // from now on.
        downloaderList.add(downloader);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                downloader.start();
            }
        };
        // One new thread per accepted downloader; start runs there, outside the controller lock.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @SuppressWarnings("unused")
    public synchronized void finishDownload() {
        // Returns while any downloader is still active, so only a call made after the last one
        // stops reports the outcome.
        if (isInProgress()) {
            return;
        }

        // The notification marks success only when no error data was collected, even if the run
        // was canceled.
        BackgroundDownloadNotification.getInstance().notifyFinish(!isError());

        // Cancel wins over error, and error over completion.
        if (isCanceled()) {
            invokeCancelCallback();
        } else if (isError()) {
            invokeErrorCallback();
        } else {
            invokeCompleteCallback();
        }

        // 各項目を初期化
        clearDownloadInfo();
    }

    private synchronized void invokeCompleteCallback() {
        if (listener == null) {
            return;
        }

        // Whole seconds since the epoch, truncated: 12,999 ms gives 12.
        long timeSec = System.currentTimeMillis() / 1000;
        listener.onComplete(timeSec);
    }

    /**
     * Reached only from finishDownload when isError is true, so errorData is non-null here.
     */
    private synchronized void invokeErrorCallback() {
        if (listener == null) {
            return;
        }

        //エラーデータに空の値は入らないようにする
        BackgroundDownloadData errorData = getErrorData();
        // Nulls become empty arrays or an empty string; maxConnection is passed unchanged.
        listener.onError(
                errorData.getUrlList() == null ? new String[0] : errorData.getUrlList(),
                errorData.getHeaderList() == null ? new String[0] : errorData.getHeaderList(),
                errorData.getFilePathList() == null ? new String[0] : errorData.getFilePathList(),
                errorData.getExpectedFileSizeList() == null ? new long[0] : errorData.getExpectedFileSizeList(),
                errorData.getTimeoutList() == null ? new int[0] : errorData.getTimeoutList(),
                errorData.getReadWriteTimeoutList() == null ? new int[0] : errorData.getReadWriteTimeoutList(),
                errorData.getMaxConnection(),
                errorData.getTempDirPath() == null ? "" : errorData.getTempDirPath(),
                errorData.getAssetPackNames() == null ? new String[0] : errorData.getAssetPackNames()
        );
    }

    private synchronized void invokeCancelCallback() {
        if (listener == null) {
            return;
        }

        listener.onCancel();
    }

    @SuppressWarnings("unused")
    protected synchronized boolean isInProgress() {
        for (BackgroundDownloader d : downloaderList) {
            if (d.isInProgress()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public void clearDownloadInfo() {
        // Also drops the listener, so no callback is delivered until setListener is called again.
        downloaderList.clear();
        errorData = null;
        listener = null;
        isCanceled = false;
    }

    @SuppressWarnings("unused")
    protected synchronized boolean isError() {
        return getErrorData() != null;
    }

    /**
     * Sets the flag and asks each registered downloader to stop; the cancel callback comes later
     * from finishDownload.
     */
    @SuppressWarnings("unused")
    public synchronized void cancel(){
        for (BackgroundDownloader d : downloaderList) {
            setCanceled(true);
            d.cancelDownload();
        }
    }

    /**
     * Each getter sums the per-downloader value over the registered list; with no downloaders the
     * result is 0.
     */
    @SuppressWarnings("unused")
    public synchronized int getDownloadCount() {
        int ret = 0;
        for (BackgroundDownloader d : downloaderList) {
            ret += d.getDownloadCount();
        }
        return ret;
    }

    @SuppressWarnings("unused")
    public synchronized int getDownloadedFileCount() {
        int ret = 0;
        for (BackgroundDownloader d : downloaderList) {
            ret += d.getDownloadedFileCount();
        }
        return ret;
    }

    @SuppressWarnings("unused")
    public synchronized long getTotalDownloadFileSize() {
        // Summed as long so large sizes can exceed the int range.
        long ret = 0L;
        for (BackgroundDownloader d : downloaderList) {
            ret += d.getTotalDownloadFileSize();
        }
        return ret;
    }

    @SuppressWarnings("unused")
    public synchronized long getTotalDownloadedFileSize() {
        long ret = 0L;
        for (BackgroundDownloader d : downloaderList) {
            ret += d.getTotalDownloadedFileSize();
        }
        return ret;
    }

    @SuppressWarnings("unused")
    protected synchronized void setErrorData(BackgroundDownloadData data) {
        if (data == null) {
            return;
        }

        if (errorData == null) {
            errorData = new BackgroundDownloadData();
            errorData.setRetry(true);
        }
        errorData.mergeData(data);
    }

    @SuppressWarnings("unused")
    protected synchronized BackgroundDownloadData getErrorData() {
        return errorData;
    }

    @SuppressWarnings("unused")
    public boolean isCanceled() {
        return isCanceled;
    }

    @SuppressWarnings("unused")
    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    @SuppressWarnings("unused")
    public void setBackgroundDownloadMaxConnectionSize(int maxConnectionSize) {
        for (BackgroundDownloader d : downloaderList) {
            d.setBackgroundDownloadMaxConnectionSize(maxConnectionSize);
        }
    }
}
