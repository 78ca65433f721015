/*
 * Receives the outcome of a background download batch: completion with a Unix time in seconds,
 * failed download parameters, a fatal message, or cancellation.
 */
package com.mellelia.network;

public interface BackgroundDownloadListener {
    void onComplete(long unixtime);

    void onError(
            String[] urlList,
            String[] headerList,
            String[] filePathList,
            long[] expectedFileSizeList,
            int[] timeoutList,
            int[] readWriteTimeoutList,
            int maxConnection,
            String tempDirPath,
            String[] assetPackNames
    );

    void onFatalError(String message);

    void onCancel();
}
