/*
 * Template for a background download. start runs preProcess, download and postProcess in order on
 * the calling thread, with the in-progress flag set around them, and then tells the controller the
 * download has finished. Subclasses supply the steps, cancellation and the progress counters.
 */
package com.mellelia.network;

abstract class BackgroundDownloader {
    public BackgroundDownloader(BackgroundDownloadData downloadData) {
        this.downloadData = downloadData;
    }

    private final BackgroundDownloadData downloadData;
    private boolean inProgress = false;
    private boolean isCanceled = false;
    private boolean isRetry = false;

    protected void start() {
        setInProgress(true);
        preProcess();   // 前処理
        // The boolean result is ignored here; subclasses report the outcome through their own side
        // effects.
        download();     // ダウンロード
        postProcess();  // 後処理
        finished();
    }

    /**
     * Clears the flag before notifying the controller, so the controller sees this downloader as
     * idle when it handles the finish.
     */
    protected void finished() {
        setInProgress(false);
        BackgroundDownloadController.getInstance().finishDownload();
    }

    /**
     * Only clears the flag and, unlike finished, does not call the controller.
     */
    protected void canceled() {
        setInProgress(false);
    }

    abstract public void preProcess();

    abstract protected boolean download();

    abstract public void postProcess();

    abstract public void cancelDownload();

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public abstract int getDownloadCount();

    public abstract int getDownloadedFileCount();

    public abstract long getTotalDownloadFileSize();

    public abstract long getTotalDownloadedFileSize();

    public BackgroundDownloadData getBackgroundDownloadData() {
        return downloadData;
    }

    public abstract void setBackgroundDownloadMaxConnectionSize(final int maxConnectionSize);
}
