/*
 * Runs a bound Android service that owns one RequestDispatcher and passes download requests and
 * cancels to it. Status goes out through a DownloadBroadcastSender that the service creates for
 * itself. Callers start the service with startService and then bind with bindService; both use the
 * same intent, which carries this package's receiver name. When the app pauses while downloads
 * remain, the service moves to the foreground with a tap-to-cancel notification, and a periodic
 * file-system flush starts if the file system is enabled; resuming undoes both. When the
 * dispatcher reports every request done, the service leaves the foreground, stops the flush timer
 * and flushes once.
 */
package com.mellelia.jackpot.asset;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.TimerTask;

public class DownloadService extends Service {
	/** バインダ */
	private final IBinder mBinder = new ServiceBinder();
	// 定期的なフラッシュ処理用のタスク
	private TimerTask mFileSystemFlushTimerTask = null;
	private DownloadBroadcastSender mSender = new DownloadBroadcastSender(this);

	/**
	 * The dispatcher calls postAllCompleted from its finish path once nothing is running or
	 * waiting. stopForeground(true) also removes the ongoing notification.
	 */
	private RequestDispatcher mDispatcher = new RequestDispatcher(mSender) {

		@Override
		protected void postAllCompleted() {
			stopForeground(true);

			// すべてのリクエストが完了したのでタイマーを停止し、システムをフラッシュする
			if (DownloadConfig.getInstance().getEnableFileSystem()) {
				// The timer is stopped before the final flush, so the periodic task does not run
				// again after this last flush.
				FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);
				DownloadConfig.getInstance().getFileSystem().flush();
			}
		}

	};

	/** キャンセルフラグのキー名 */
	private static final String NOTIFICATION_CANCEL_EXTRA_KEY = "notification_cancel";
	/** 通知ID */
	private static final int NOTIFICATION_ID = 1;

	/** ブロードキャスト受信用クラス名のキー名 */
	public static final String RECEIVER_NAME_EXTRA_KEY = "receiver_name";

	/** サービス設定 */
	private DownloadConfig mConfig = DownloadConfig.getInstance();

	/** サービスを開始する */
	public static ComponentName startService(Context ctx) {
		// サービス開始用インテントを作成する
		Intent intent = createIntent(ctx);

		// ダウンロードサービスを開始する
		return ctx.startService(intent);
	}

	/** サービスをバインドする */
	public static boolean bindService(Context ctx, ServiceConnection conn) {
		// サービス開始用インテントを作成する
		Intent intent = createIntent(ctx);

		// ダウンロードサービスをバインドする
		return ctx.bindService(intent, conn, BIND_AUTO_CREATE);
	}

	/** サービス開始用インテントを作成する */
	private static Intent createIntent(Context ctx) {
		// サービス開始用のインテントを作成する
		Intent intent = new Intent(ctx, DownloadService.class);

		// ブロードキャストレシーバーのクラス名を設定する
		String receiverName = DownloadBroadcastReceiver.getReceiverName(ctx.getPackageName());
		// Start and bind both build their intent here, so both carry the same receiver-name extra.
		intent.putExtra(RECEIVER_NAME_EXTRA_KEY, receiverName);

		return intent;
	}

	/** サービスを開始する */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 通知がタップされた場合にすべてのリクエストをキャンセルする
		boolean value = intent.getBooleanExtra(NOTIFICATION_CANCEL_EXTRA_KEY, false);
		// The cancel flag is true only for the intent built in createDownloadingNotification and
		// sent when the notification is tapped. A plain startService intent lacks the extra and
		// reads as false.
		if (value) {
			if (mDispatcher != null && !mDispatcher.isAllCompleted()) {
				mDispatcher.cancelAll();
			}

			// This flush runs whether or not any request was still pending when the notification
			// was tapped.
			if (DownloadConfig.getInstance().getEnableFileSystem()) {
				DownloadConfig.getInstance().getFileSystem().flush();
			}
		}

		super.onStartCommand(intent, flags, startId);
		// With START_NOT_STICKY the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/** サービスをバインドする */
	@Override
	public IBinder onBind(Intent intent) {
		// 待機中のダウンロードリクエストがある場合は、ブロードキャストを通知する
		mSender.sendWaitingBroadcast();

		return mBinder;
	}

	/** サービスをリバインドする */
	@Override
	public void onRebind(Intent intent) {
		// 待機中のダウンロードリクエストがある場合は、ブロードキャストを通知する
		mSender.sendWaitingBroadcast();

		super.onRebind(intent);
	}

	/** サービスをアンバインドする */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after every client has unbound. The waiting broadcast is therefore sent on both paths.
		super.onUnbind(intent);

		// onRebind呼び出し用にtrue指定
		return true;
	}

	/** サービスを破棄する */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** リクエストを追加する */
	public synchronized void addRequest(RequestData requestData) {
		// Adds are serialised on the service. The dispatcher either starts a task at once or
		// queues the request, depending on maxRequestCount.
		mDispatcher.add(requestData);
	}

	/** ダウンロードをキャンセルする */
	public void cancelDownload(String fileId) {
		mDispatcher.cancel(fileId);
	}

	public void onApplicationPause(boolean pause) {
		if (mSender != null) {
			mSender.setPause(pause);
		}

		// アプリケーションがポーズ状態の場合は、フォアグランドで実行する
		if (pause) {
			// The service goes to the foreground only while some request is running or waiting.
			if (mDispatcher != null && !mDispatcher.isAllCompleted()) {
				Notification notification = createDownloadingNotification();
				startForeground(NOTIFICATION_ID, notification);
			}

			if (DownloadConfig.getInstance().getEnableFileSystem()) {
				// 定期フラッシュを開始する
				startFileSystemFlushTimer();
			}
		} else {
			// On resume the notification is removed even if downloads continue. The final flush is
			// then left to postAllCompleted.
			stopForeground(true);

			if (DownloadConfig.getInstance().getEnableFileSystem()) {
				// 定期的なフラッシュを停止する
				FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);
			}
		}
	}

	/** ダウンロード中通知を生成する */
	private Notification createDownloadingNotification() {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra(NOTIFICATION_CANCEL_EXTRA_KEY, true);
		// FLAG_ONE_SHOT lets this pending intent fire a single time. A tap sends the
		// cancel-flagged intent to onStartCommand.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(
						getApplicationInfo().loadLabel(getPackageManager()).toString())
				.setContentText(getString(R.string.com_mellelia_jackpot_asset_taptocancel))
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
				.setOngoing(true);
		return builder.build();
	}

	/** バインダ */
	public class ServiceBinder extends Binder {
		/**
		 * The bridge casts the IBinder straight to ServiceBinder, so this handoff only works
		 * within the same process.
		 */
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * 定期フラッシュを開始する
	 */
	private void startFileSystemFlushTimer() {
		if (!DownloadConfig.getInstance().getEnableFileSystem()) {
			// 非同期でのファイルシステムフラッシュが無効なら何もしない
			return;
		}

		// With nothing pending, no task will finish and call postAllCompleted, so a timer started
		// here would stop only on resume.
		if (mDispatcher.isAllCompleted()) {
			// すべてのリクエストが完了しているなら何もしない
			return;
		}

		// すでにタイマーが動いている可能性があるため一旦停止する
		FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);

		// 定期フラッシュの開始
		mFileSystemFlushTimerTask = FileSystemFlushTimerTask.startTimer();
	}
}
