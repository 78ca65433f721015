/*
 * Downloads one RequestData over HTTP on an AsyncTask worker and reports its status through a
 * DownloadBroadcastSender. onPreExecute marks the request as connecting and sends it.
 * doInBackground requests the URL with a Range header from the configured data offset, retrying
 * until the request is finished or the retry count runs out. saveResource streams the body to the
 * file path and sends progress at most about every 66 ms. onPostExecute or onCancelled sends the
 * final state and calls finish, which drops the sender and calls postFinish so the owner can
 * schedule the next task.
 */
package com.mellelia.jackpot.asset;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class DownloadTask extends AsyncTask<Void, Long, RequestData> {
	private RequestData mRequestData;

	private DownloadBroadcastSender mSender;

	private static OkHttpClient sHttpClient = null;
	
	/**
	 * 進捗を通知する間隔
	 */
	private final long PROGRESS_INTERVAL_TIME_MILLIS = 66;

	public DownloadTask(RequestData requestData, DownloadBroadcastSender sender) {
		mRequestData = requestData;
		mSender = sender;
	}

	public RequestData getRequestData() {
		return mRequestData;
	}

	public void clear() {
		if (mSender != null) {
			mSender = null;
		}
		mRequestData = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// ステータスを接続中(1)にして通知する
		mRequestData.setStatus(1);
		mSender.send(mRequestData);
	}

	@Override
	protected RequestData doInBackground(Void... params) {
		try {
			DownloadConfig config = DownloadConfig.getInstance();

			// リトライ回数ぶんバックグラウンドダウンロード処理を実行する
			int tryCount = config.getMaxRetryCount();
			// The loop runs up to tryCount + 1 times. For example, a retry count of 2 means the
			// URL is requested at most three times, fewer if the request finishes early.
			for (int i = 0; i <= tryCount; i++) {
				// データのオフセットからの範囲を指定してダウンロードする
				String range = String.format("bytes=%d-", DownloadConfig.getInstance().getDownloadDataOffset());

				OkHttpClient client = getHttpClient();
				try {
					Request request = new Request.Builder()
												.url(mRequestData.getUrl())
												.header("Range", range)
												.get().build();
					Response response = client.newCall(request).execute();
					
					// キャンセルの確認
					if (isCancelled()) {
						// ダウンロードのキャンセルを設定
						mRequestData.setResultKind(DownloadResultKind.Canceled);
						
						return mRequestData;
					}

					// ステータスコードを取得する
					mRequestData.setResponseCode(response.code());
					
					if (response.body() == null) {
						// レスポンスボディがない場合はネットワークエラーにする
						mRequestData.setResultKind(DownloadResultKind.NetworkError);
					} else if (response.isSuccessful()) {
						// 取得したリソースの保存を行う
						mRequestData = saveResource(response);
					} else {
						// ステータスコードが正常ではない場合
						mRequestData.setResultKind(DownloadResultKind.ErrorResponse);
					}
				} catch (SocketTimeoutException exp) {
					mRequestData.setMessage(exp.toString());
					mRequestData.setResultKind(DownloadResultKind.Timeout);
				} catch (UnknownHostException exp) {
					mRequestData.setMessage(exp.toString());
					mRequestData.setResultKind(DownloadResultKind.NetworkError);
				} catch (IOException exp) {
					mRequestData.setMessage(exp.toString());
					
					// ディスク容量とIOエラーを区別する
					if (exp.getMessage() != null && exp.getMessage().matches(".*No space left on device.*")) {
						mRequestData.setResultKind(DownloadResultKind.DiskFull);
					} else {
						mRequestData.setResultKind(DownloadResultKind.IOError);
					}
				} catch (Exception exp) {
					mRequestData.setMessage(exp.toString());
					mRequestData.setResultKind(DownloadResultKind.UnknownError);
				}
				
				// 完了したならループを抜ける
				if (mRequestData.isFinished()) {
					break;
				}
				
				// リトライ回数に達したならループを抜ける
				if (i >= tryCount) {
					break;
				}
			}

			return mRequestData;
		} finally {
			// ダウンロード処理が完了した
			mRequestData.finish();
		}
	}

	private RequestData saveResource(Response response) throws IOException {
		// リクエストURLの保存
		String requestUrl = mRequestData.getUrl();

		// ファイルを作成してストリームを開く
		File file = new File(mRequestData.getFilePath());
		File dir = new File(file.getParent());
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		InputStream input = null;
		OutputStream output = null;

		try {
			// ステータスをダウンロード中(2)にする
			mRequestData.setStatus(2);

			// レスポンスヘッダからファイルサイズを取得する
			mRequestData.setTotalSize(0);
			// The header name is matched exactly as "Content-Length". If it is absent, the total
			// size stays 0.
			for (int i = 0; i < response.headers().size(); i++) {
				String name = response.headers().name(i);
				if ("Content-Length".equals(name)) {
					mRequestData.setTotalSize(Integer.parseInt(response.headers().value(i)));
					break;
				}
			}

			// データオフセットが設定されている場合には追記として処理を行う
			// (a 200 answer ignored the Range and holds the whole file, so it is written anew)
			boolean isAppending = DownloadConfig.getInstance().getDownloadDataOffset() > 0 && response.code() == 206;

			// 入出力ストリーム
			input = new BufferedInputStream(response.body().byteStream());
			FileOutputStream fileOutput = new FileOutputStream(file, isAppending);
			if (isAppending) {
				// A retry appends from the offset again, not after what a failed try wrote
				fileOutput.getChannel().truncate(DownloadConfig.getInstance().getDownloadDataOffset());
			}
			output = new BufferedOutputStream(fileOutput);

			// 進捗通知時のキャッシュ
			int progressCache = 0;
			long progressCacheTimestamp = System.currentTimeMillis();

			// ダウンロードを行う
			int downloadSize = 0;
			byte[] buffer = new byte[4096];
			while (true) {
				int readCount = input.read(buffer);
				if (readCount == -1) {
					// すべて終了したのでストリームをフラッシュする
					output.flush();

					// 進捗通知まだ行われていない場合
					if (downloadSize != progressCache) {
						mSender.send(mRequestData);
					}

					// ダウンロード完了をマーク
					mRequestData.finish(DownloadResultKind.Succeeded);
					
					// リクエストデータを再設定
					mRequestData.setUrl(requestUrl);
					// The recorded size counts only the bytes of this response, not the offset.
					mRequestData.setSize(downloadSize);
					mRequestData.setMessage(null);
					
					if (DownloadConfig.getInstance().getEnableFileSystem()) {
						// The file system records the file id, tag and version only after the body
						// has been fully written and flushed.
						DownloadConfig.getInstance().getFileSystem().modify(
								mRequestData.getFileId(),
								mRequestData.getTag(), mRequestData.getVersion());
					}
					break;
				}

				// キャンセルの確認
				if (isCancelled()) {
					// ダウンロードのキャンセルを設定
					mRequestData.finish(DownloadResultKind.Canceled);
					
					return mRequestData;
				}

				output.write(buffer, 0, readCount);
				downloadSize += readCount;

				// ダウンロード進捗を更新
				mRequestData.setDownloadedBytes(downloadSize);

				// 進捗通知を行う
				long now = System.currentTimeMillis();
				// The first send happens only once more than 66 ms have passed since streaming
				// started.
				if (downloadSize > 0 && now - progressCacheTimestamp > PROGRESS_INTERVAL_TIME_MILLIS) { // 一定の時間が経過した場合通知する
					mSender.send(mRequestData);

					progressCache = downloadSize;
					progressCacheTimestamp = now;
				}
			}
		} finally {
			if (input != null) {
				input.close();
			}

			if (output != null) {
				// Closing the buffered output also flushes any bytes still held in its buffer.
				output.close();
			}
		}

		return mRequestData;
	}

	@Override
	protected void onCancelled(RequestData requestData) {
		super.onCancelled(requestData);

		// Once the task is cancelled, this runs on the UI thread instead of onPostExecute and
		// ignores the passed result. The stored request is marked Canceled and sent.
		mRequestData.finish(DownloadResultKind.Canceled);
		mSender.send(mRequestData);
		finish();
	}

	@Override
	protected void onPostExecute(RequestData requestData) {
		super.onPostExecute(requestData);

		mSender.send(requestData);
		finish();
	}

	private OkHttpClient getHttpClient() {
		if (sHttpClient == null) {
			sHttpClient = new OkHttpClient();
		}
		
		int timeoutSeconds = DownloadConfig.getInstance().getRequestTimeout();

		// タイムアウト値を設定する
		OkHttpClient.Builder newBuilder = sHttpClient.newBuilder();
		// newBuilder shares the base client's connection pool and dispatcher, so each per-try
		// client differs only in its three timeouts.
		return newBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * 後処理を実行する
	 * <p>子クラスで終了後の処理を実装する。</p>
	 */
	protected abstract void postFinish();

	/** ダウンロードを完了する */
	protected void finish() {
		// The sender is cleared before postFinish, so this task sends nothing more once the
		// dispatcher moves on.
		mSender = null;

		// 後処理を呼び出す
		postFinish();
	}
}
