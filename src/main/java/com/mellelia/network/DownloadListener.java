/*
 * Callbacks for one download: request sent, response received, cumulative bytes.
 */
package com.mellelia.network;

public interface DownloadListener {
    void notifySendDelegate(String taskId);
    void notifyReceiveDelegate(String taskId);
    void notifyProgressDelegate(String taskId, long nProgress);
}
