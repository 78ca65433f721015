package com.mellelia.jackpot.asset;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasts each request's state to this package's receiver. While the app is paused the receiver
 * is not registered, so the latest state of each request is kept and sent on the next bind.
 */
public class DownloadBroadcastSender {
	/** The service's context; it is not attached yet when this is built. */
	private final Context mContext;
	private boolean mPause = false;
	/** 送れなかったリクエスト(ファイルIDごとに最新の状態) */
	private final Map<String, RequestData> mWaitingList = new LinkedHashMap<String, RequestData>();

	public DownloadBroadcastSender(Context context) {
		mContext = context;
	}

	public synchronized void setPause(boolean pause) {
		mPause = pause;
	}

	public synchronized void send(RequestData requestData) {
		if (mPause) {
			mWaitingList.put(requestData.getFileId(), requestData);
		} else {
			broadcast(requestData);
		}
	}

	/** 待機中のブロードキャストを送る */
	public void sendWaitingBroadcast() {
		List<RequestData> waiting;
		synchronized (this) {
			waiting = new ArrayList<RequestData>(mWaitingList.values());
			mWaitingList.clear();
		}
		for (RequestData requestData : waiting) {
			broadcast(requestData);
		}
	}

	private void broadcast(RequestData requestData) {
		String packageName = mContext.getPackageName();
		Intent intent = new Intent(DownloadBroadcastReceiver.getReceiverName(packageName));
		intent.setPackage(packageName);
		// The state is copied into the extras, since the request keeps changing after this.
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_FILE_ID, requestData.getFileId());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_STATUS, requestData.getStatus());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_RESULT_KIND, requestData.getResultKind().getKind());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_RESPONSE_CODE, requestData.getResponseCode());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_DOWNLOADED_BYTES, requestData.getDownloadedBytes());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_TOTAL_SIZE, requestData.getTotalSize());
		intent.putExtra(DownloadBroadcastReceiver.EXTRA_MESSAGE, requestData.getMessage());
		mContext.sendBroadcast(intent);
	}
}
