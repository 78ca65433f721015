package com.mellelia.jackpot.asset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the status broadcasts of this package and hands them to the listener.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
	/** ブロードキャストのキー名 */
	static final String EXTRA_FILE_ID = "file_id";
	static final String EXTRA_STATUS = "status";
	static final String EXTRA_RESULT_KIND = "result_kind";
	static final String EXTRA_RESPONSE_CODE = "response_code";
	static final String EXTRA_DOWNLOADED_BYTES = "downloaded_bytes";
	static final String EXTRA_TOTAL_SIZE = "total_size";
	static final String EXTRA_MESSAGE = "message";

	private final DownloadListener mListener;

	public DownloadBroadcastReceiver(DownloadListener listener) {
		mListener = listener;
	}

	/** このパッケージ向けのブロードキャストのアクション名 */
	public static String getReceiverName(String packageName) {
		return packageName + ".com.mellelia.jackpot.asset.DOWNLOAD_STATUS";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener == null) {
			return;
		}
		mListener.onDownloadStatusChanged(intent.getStringExtra(EXTRA_FILE_ID),
				intent.getIntExtra(EXTRA_STATUS, 0), intent.getIntExtra(EXTRA_RESULT_KIND, 0),
				intent.getIntExtra(EXTRA_RESPONSE_CODE, 0), intent.getLongExtra(EXTRA_DOWNLOADED_BYTES, 0),
				intent.getLongExtra(EXTRA_TOTAL_SIZE, 0), intent.getStringExtra(EXTRA_MESSAGE));
	}
}
