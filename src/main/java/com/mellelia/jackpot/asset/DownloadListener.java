package com.mellelia.jackpot.asset;

/**
 * The game's listener of the download requests' state.
 */
public interface DownloadListener {
	/**
	 * @param status       1 (connecting), 2 (downloading) or RequestData.STATUS_FINISHED
	 * @param resultKind   DownloadResultKind.getKind()
	 * @param responseCode the HTTP status of the last try, 0 before a response
	 */
	void onDownloadStatusChanged(String fileId, int status, int resultKind, int responseCode,
			long downloadedBytes, long totalSize, String message);
}
