/*
 * A process-wide singleton that Unity code calls to configure downloads, to start and bind the
 * DownloadService, and to pass requests, cancels and pause changes to it. initialize writes the
 * settings into the shared DownloadConfig, then starts and binds the service. Results come back
 * through a DownloadBroadcastReceiver registered for this package's receiver name, which passes
 * them to the listener. The bind state lives in mBoundService and mIsBoundService, which the
 * connection callback sets under mWaitingServiceBoundLock. A call made before the bind completes
 * runs on a new thread that waits on that lock for up to ten seconds. Pausing unbinds the service
 * and unregisters the receiver; resuming binds and registers again.
 */
package com.mellelia.jackpot.asset;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mellelia.jackpot.FileSystem;
import com.unity3d.player.UnityPlayer;

public class DownloadServiceBridge {
	/** コンテキスト */
	private Context mContext = null;
	/** シングルトンインスタンス */
	private static DownloadServiceBridge sInstance = null;
	/** ダウンロード完了通知のリスナー */
	private DownloadListener mListener = null;
	/** バインドされたサービス */
	private DownloadService mBoundService;
	/** サービスがバインドされたか */
	private boolean mIsBoundService;
	/** ブロードキャストレシーバー */
	private DownloadBroadcastReceiver mDownloadBroadcastReceiver = null;
	/** サービス接続クラス */
	private ServiceConnection mConnection = null;
	/** サービスがバインドされるまで待機するためのオブジェクト */
	private Object mWaitingServiceBoundLock = new Object();
	/** サービスがバインドされるまで待機する時間(ミリ秒) */
	private static final int WAIT_BIND_SERVICE_MSEC = 1000 * 10;
	
	/** 外部からインスタンス生成しない */
	private DownloadServiceBridge() {
	}
	
	/** インスタンスを取得する */
	public static synchronized DownloadServiceBridge getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new DownloadServiceBridge();
		}
		// The context is replaced on every call, so later bind, unbind and register calls use the
		// context passed most recently.
		sInstance.mContext = ctx;
		return sInstance;
	}
	
	public void initialize(
			DownloadListener listener,
			int requestTimeout,
			int downloadWorkerCount,
			int downloadRetryCount,
			int fileSystemFlushInterval,
			String fileSystemId, 
			boolean enableFileSystem) {
		// The listener must be set before bindService runs, because getReceiver hands it to the
		// receiver it creates.
		mListener = listener;
		
		// プロパティの初期化
		setDownloadTimeout(requestTimeout);
		setDownloadWorkerCount(downloadWorkerCount);
		setDownloadRetryCount(downloadRetryCount);
		setFileSystemFlushIntervalSeconds(fileSystemFlushInterval);
		setEnableFileSystem(enableFileSystem);

		// システムIDを設定
		if (enableFileSystem) {
			// The id is applied only when the file system is enabled; otherwise DownloadConfig
			// keeps whatever file system it already held.
			setFileSystemId(fileSystemId);
		}
		
		// サービスを開始してバインドする
		DownloadService.startService(mContext);
		// The service is started before it is bound, so it keeps running when the bridge unbinds
		// on pause. With only BIND_AUTO_CREATE, its life would end with the last binding.
		bindService();
	}
	
	public boolean requestDownload(String url, String fileId, String filePath, int priority, String tag, int version) {
		final RequestData request = new RequestData();
		request.setFileId(fileId);
		request.setFilePath(filePath);
		request.setUrl(url);
		request.setPriority(priority);
		request.setTag(tag);
		request.setVersion(version);
		
		// Once bound, requests are added on the UI thread. Otherwise a worker thread waits up to
		// 10 seconds for the bind; if it is still not bound, the listener hears the request
		// finish with UnknownError.
		if (isConnectedService()) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// リクエストと優先度を処理キューに積む
					mBoundService.addRequest(request);
				}
			});
		} else {
			// バインドが完了するまで待機し、完了し次第リクエストを処理キューに積む
			new Thread(new Runnable() {

				@Override
				public void run() {
					// サービスがバインドされるまで待機する
					try {
						waitServiceBound();
					} catch (MissingDownloadServiceException e) {
						mListener.onDownloadStatusChanged(fileId, RequestData.STATUS_FINISHED,
								DownloadResultKind.UnknownError.getKind(), 0, 0, 0, e.getMessage());
						return;
					}

					// リクエストと優先度を処理キューに積む
					mBoundService.addRequest(request);
				}
				
			}).start();
		}
		
		// This always returns true, even when the request never reaches the service; that failure
		// is reported only through the listener.
		return true;
	}
	
	public void cancelDownload(final String fileId) {
		if (isConnectedService()) {
			// On the UI thread, like the add of a request made just before
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBoundService.cancelDownload(fileId);
				}
			});
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// サービスがバインドされるまで待機する
					try {
						waitServiceBound();
					} catch (MissingDownloadServiceException e) {
						// still not bound: there is no service to cancel in
						android.util.Log.w("DownloadServiceBridge", e.getMessage());
						return;
					}

					// バインドが完了次第、リクエストをキャンセルする
					mBoundService.cancelDownload(fileId);
				}
				
			}).start();
		}
	}

	/** アプリケーションの停止再開通知を行う */
	public void onApplicationPause(boolean pause) {
		// サービスの接続中である場合
		if (mBoundService != null) {
			// The pause is forwarded before unbinding, so the service can enter the foreground
			// while the bridge still holds it. mBoundService stays set after unbind, so later
			// pause changes still reach the service.
			mBoundService.onApplicationPause(pause);
		}
		
		// アプリがバックグラウンドに入った場合はサービスをアンバインドする
		// ポーズが解除された場合はサービスをバインドする
		if (pause) {
			unbindService();
		} else {
			bindService();
		}
	}
	
	// region プロパティセッター
	
	/** ダウンロードのタイムアウトを設定する */
	public void setDownloadTimeout(int timeoutSeconds) {
		DownloadConfig.getInstance().setRequestTimeout(timeoutSeconds);
	}
	
	/** 同時ダウンロード数を設定する */
	public void setDownloadWorkerCount(int downloadWorkerCount) {
		DownloadConfig.getInstance().setMaxRequestCount(downloadWorkerCount);
	}
	
	/** ダウンロードのリトライ回数を設定する */
	public void setDownloadRetryCount(int downloadRetryCount) {
		DownloadConfig.getInstance().setMaxRetryCount(downloadRetryCount);
	}
	
	/** ファイルシステムの定期フラッシュ間隔を設定する */
	public void setFileSystemFlushIntervalSeconds(int fileSystemFlushIntervalSeconds) {
		DownloadConfig.getInstance().setFileSystemFlushIntervalSeconds(fileSystemFlushIntervalSeconds);
	}
	
	/** ファイルシステムを設定する */
	public void setFileSystemId(String fileSystemId) {
		DownloadConfig.getInstance().setFileSystem(FileSystem.getInstance(fileSystemId));
	}
	
	/** ファイルシステムの利用有無を設定する */
	public void setEnableFileSystem(boolean enableFileSystem) {
		DownloadConfig.getInstance().setEnableFileSystem(enableFileSystem);
	}
	
	public void SetDownloadDataOffset(int downloadDataOffset) {
		DownloadConfig.getInstance().setDownloadDataOffset(downloadDataOffset);
	}
	// endregion
	
	/** サービスに接続されているか */
	private boolean isConnectedService() {
		// Both fields are checked because mIsBoundService becomes true as soon as bindService
		// returns true, which can be before onServiceConnected sets mBoundService.
		return mIsBoundService && (mBoundService != null);
	}
	
	/** サービスにバインドする */
	private synchronized void bindService() {
		// まだ接続されていない場合
		if (!mIsBoundService) {
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					synchronized (mWaitingServiceBoundLock) {
						DownloadService.ServiceBinder localBinder = (DownloadService.ServiceBinder) service;
						mBoundService = localBinder.getService();
						// set here too, so a worker that checks before bindService returns sees it
						mIsBoundService = true;
						
						// サービスがバインドされたのでWAITを解除する
						mWaitingServiceBoundLock.notifyAll();
					}
				}
	
				@Override
				public void onServiceDisconnected(ComponentName className) {
				}
			};
			
			// This records whether the bind was accepted. If it returns false, the next call to
			// bindService tries again.
			mIsBoundService = DownloadService.bindService(mContext, mConnection);
		}

		// The receiver is registered on every call, including when the bind branch above is
		// skipped. getReceiver reuses the same instance while the field is non-null.
		mDownloadBroadcastReceiver = getReceiver();
		
		// このアプリ向けのブロードキャストを受け取るように設定する
		String intentFilter = DownloadBroadcastReceiver.getReceiverName(
				mContext.getPackageName());
		mContext.registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(intentFilter));
	}
	
	private void unbindService() {
		// コンテキストがnullでないときのみ処理する
		if (mContext != null) {
			if (mConnection != null) {
				// This clears mConnection and mIsBoundService but leaves mBoundService set.
				mContext.unbindService(mConnection);
				mConnection = null;
				mIsBoundService = false;
			}
			
			if (mDownloadBroadcastReceiver != null) {
				// With the field cleared to null, the next bindService builds a fresh receiver
				// that uses the current listener.
				mContext.unregisterReceiver(mDownloadBroadcastReceiver);
				mDownloadBroadcastReceiver = null;
			}
		}
	}
	
	/** ブロードキャストレシーバーを取得する */
	private DownloadBroadcastReceiver getReceiver() {
		if (mDownloadBroadcastReceiver == null) {
			mDownloadBroadcastReceiver = new DownloadBroadcastReceiver(mListener);
		}
		
		return mDownloadBroadcastReceiver;
	}
	
	/** サービスがバインドされるまで待機する */
	private void waitServiceBound() {
		synchronized (mWaitingServiceBoundLock) {
			try {
				// The check is made while holding the lock. If onServiceConnected already ran,
				// there is no wait; otherwise its notifyAll wakes every waiting thread. A timeout
				// or spurious wakeup also ends the wait, and the second check decides the outcome.
				if (!isConnectedService()) {
					mWaitingServiceBoundLock.wait(WAIT_BIND_SERVICE_MSEC);
				}
				
				// サービスが生成されていないなら例外を投げる
				if (!isConnectedService()) {
					throw new MissingDownloadServiceException("the download service is not yet bound");
				}
			} catch (InterruptedException e) {
				// On interrupt the flag is restored and the method returns normally, without
				// throwing the missing-service exception.
				Thread.currentThread().interrupt();
			}
		}
	}
}
