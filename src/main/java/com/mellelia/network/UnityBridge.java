/*
 * Static entry points that forward to the package's singletons. JSON posts and cancels go to
 * PostJson, single-file downloads and progress queries go to Download, and background download
 * setup, start, cancel and progress go to BackgroundDownloadController,
 * BackgroundDownloadNotification and BackgroundDownloadWorker. Each method only builds arguments
 * and delegates, so threading and error handling are those of the target. download blocks the
 * calling thread until the transfer ends, whereas postJson returns at once and reports later
 * through its listener.
 */
package com.mellelia.network;

import java.util.List;

public class UnityBridge {
    // インスタンス化させない
    private UnityBridge() {
    }

    public static void initialize() {
        // バックグラウンドダウンロードを利用する場合、BackgroundDownloadControllerの初期化を行う
        BackgroundDownloadController.getInstance();
    }

    public static void postJson(PostJsonListener listener, String taskId, String strUrl, byte[] requestData, String strProxyUrl, int nProxyPort, int nTimeout) {
        // The first PostJson.getInstance call anywhere fixes the handler thread, so it must come
        // from a thread with a Looper where the listener should run.
        PostJson.getInstance().postJson(listener, taskId, strUrl, requestData, strProxyUrl, nProxyPort, nTimeout);
    }

    public static void cancel(String callerId) {
        // Cancels and forgets the pending POST for callerId; an unknown id changes nothing.
        PostJson.getInstance().cancel(callerId);
    }

    public static long download(DownloadListener listener, String taskId, String strUrl, String strLocalFilePath, String strProxyUrl, int nProxyPort, long nExpectedFileSize, int nConnectTimeout, int nReadWriteTimeout) {
        // Passes an empty header string, so no extra request headers are sent; the result is the
        // file's length on disk afterwards.
        return Download.getInstance().download(listener, taskId, strUrl, "", strLocalFilePath, strProxyUrl, nProxyPort, nExpectedFileSize, nConnectTimeout, nReadWriteTimeout);
    }

    public static long getCurrentFileSize(String taskId) {
        // Polled from another thread while download runs; returns 0 once that call has finished.
        return Download.getInstance().getCurrentFileSize(taskId);
    }

    public static void initBackgroundDownload(BackgroundDownloadListener listener, String notificationDownloadingText, String notificationCompleteText, String notificationErrorText) {
        // バックグラウンドダウンロードコントローラークラスの初期化
        BackgroundDownloadController.getInstance().setListener(listener);
        // 表示用の文字列を設定
        BackgroundDownloadNotification.getInstance().notificationDownloadingText = notificationDownloadingText;
        BackgroundDownloadNotification.getInstance().notificationCompleteText = notificationCompleteText;
        BackgroundDownloadNotification.getInstance().notificationErrorText = notificationErrorText;
    }

    /**
     * The parallel arrays are set on one BackgroundDownloadData as given, without comparing their
     * lengths, and enqueued as a single piece of work.
     */
    public static void backgroundDownloads(String[] strUrlList, String[] strHeaderList, String[] strLocalFilePathList, long[] nExpectedFileSizeList, int[] nTimeOutList, int[] nReadWriteTimeOutList, int nMaxConnection, String strTempDirPath, boolean isRetry) {
        // バックグラウンドダウンロード用のデータを準備
        BackgroundDownloadData backgroundDownloadData = new BackgroundDownloadData();
        backgroundDownloadData.setUrlList(strUrlList);
        backgroundDownloadData.setHeaderList(strHeaderList);
        backgroundDownloadData.setFilePathList(strLocalFilePathList);
        backgroundDownloadData.setExpectedFileSizeList(nExpectedFileSizeList);
        backgroundDownloadData.setTimeoutList(nTimeOutList);
        backgroundDownloadData.setReadWriteTimeoutList(nReadWriteTimeOutList);
        backgroundDownloadData.setMaxConnection(nMaxConnection);
        backgroundDownloadData.setTempDirPath(strTempDirPath);
        backgroundDownloadData.setRetry(isRetry);

        // データをもとにダウンロード処理を開始
        BackgroundDownloadWorker.enqueueDownloadWork(backgroundDownloadData);
    }

    /**
     * Starts a PlayAssetDeliveryOndemandDownloader through the controller; that downloader's
     * download returns false for any data.
     */
    private static void downloadPlayAssetDeliveryOndemand(String[] assetPackNames, boolean isRetry) {
        // バックグラウンドダウンロード用のデータを準備
        BackgroundDownloadData backgroundDownloadData = new BackgroundDownloadData();
        backgroundDownloadData.setAssetPackNames(assetPackNames);
        backgroundDownloadData.setRetry(isRetry);

        // データをもとにダウンロード処理を開始
        BackgroundDownloadController.getInstance().startDownload(new PlayAssetDeliveryOndemandDownloader(backgroundDownloadData));
    }

    public static void cancelBackgroundDownloads() {
        BackgroundDownloadController.getInstance().cancel();
    }

    public static int getDownloadCount() {
        return BackgroundDownloadController.getInstance().getDownloadCount();
    }

    public static int getDownloadedFileCount() {
        return BackgroundDownloadController.getInstance().getDownloadedFileCount();
    }

    public static long getTotalDownloadFileSize() {
        return BackgroundDownloadController.getInstance().getTotalDownloadFileSize();
    }

    public static long getTotalDownloadedFileSize() {
        return BackgroundDownloadController.getInstance().getTotalDownloadedFileSize();
    }

    /**
     * Returns an empty list for any names, as PlayAssetDeliveryOndemandDownloader builds it.
     */
    public static List<String> getAssetPackLocations(String[] assetPackNames) {
        return PlayAssetDeliveryOndemandDownloader.getAssetPackLocations(assetPackNames);
    }

    public static void setBackgroundDownloadMaxConnectionSize(int nMaxConnectionSize) {
        BackgroundDownloadController.getInstance().setBackgroundDownloadMaxConnectionSize(nMaxConnectionSize);
    }
}
