/*
 * Schedules DownloadTasks, keyed by file id, so that no more than the configured maximum run at
 * once. add starts a task at once while under the limit and otherwise puts the request in a
 * priority queue. Each task's postFinish calls finish, which removes the task, starts queued
 * requests through nextRequest, and calls postAllCompleted once nothing is running or waiting. A
 * cancel for an id that is not running is kept in mCancelSet and applied when that id comes off
 * the queue.
 */
package com.mellelia.jackpot.asset;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public abstract class RequestDispatcher {
	/** 実行中のタスク */
	private Map<String, DownloadTask> mRunningTaskList = new ConcurrentHashMap<String, DownloadTask>();

	/** ダウンロード待機リスト */
	private PriorityBlockingQueue<RequestData> mWaitingList = new PriorityBlockingQueue<RequestData>(
			30, new Comparator<RequestData>() {
				@Override
				public int compare(RequestData lhs, RequestData rhs) {
					// 優先度の高いものを前にするため降順ソート
					return rhs.getPriority() - lhs.getPriority();
				}
			});

	/** キャンセルフラグ */
	private Set<String> mCancelSet = Collections
			.synchronizedSet(new HashSet<String>());

	/** ブロードキャスト送出クラス */
	private DownloadBroadcastSender mSender;

	public DownloadBroadcastSender getSender() {
		return mSender;
	}

	public void setSender(DownloadBroadcastSender mSender) {
		this.mSender = mSender;
	}

	public RequestDispatcher(DownloadBroadcastSender sender) {
		this.setSender(sender);
	}

	/** リクエストを追加する */
	public void add(RequestData requestData) {
		// 現在のダウンロードタスク数が上限を超えていない場合
		synchronized (mRunningTaskList) {
			// The size check and the put happen under the same lock that finish uses for its
			// remove, which keeps those paths from racing on the count.
			if (mRunningTaskList.size() < DownloadConfig.getInstance()
					.getMaxRequestCount()) {
				// 新しくダウンロードを開始する
				mRunningTaskList.put(requestData.getFileId(),
						this.execute(requestData, mSender));
			} else {
				// アクティブタスクキューが上限に達した場合はpendingに追加する
				mWaitingList.add(requestData);
			}
		}
	}

	/** タスクを実行する */
	private DownloadTask execute(RequestData requestData,
			DownloadBroadcastSender sender) {
		// 完了時にディスパッチャへ通知するタスクを生成する
		DownloadTask task = new DownloadTask(requestData, sender) {
			@Override
			protected void postFinish() {
				// postFinish is called from the task's finish, which runs from onPostExecute or
				// onCancelled on the UI thread.
				RequestDispatcher.this.finish(this);
			}
		};

		// ダウンロードを開始する
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/** 完了時に次のタスクを追加する */
	private void finish(DownloadTask task) {
		// 完了したタスクを削除
		RequestData requestData = task.getRequestData();
		synchronized (mRunningTaskList) {
			mRunningTaskList.remove(requestData.getFileId());

			this.nextRequest();
		}

		if (this.isAllCompleted()) {
			this.postAllCompleted();
		}
	}

	/** 現在実行中のタスクをキャンセルする */
	public synchronized void cancel(String fileId) {
		DownloadTask task = mRunningTaskList.get(fileId);
		if (task == null) {
			// An id is kept in the set until an item with that id is polled from the queue.
			if (!mCancelSet.contains(fileId)) {
				mCancelSet.add(fileId);
			}
		} else {
			// ダウンロードタスクが取得できたならタスクレベルでキャンセル通知を行う
			task.cancel(true);

			// タスクをマップから削除する
			mRunningTaskList.remove(fileId);
		}
	}

	/** 次のタスクを実行する */
	private synchronized void nextRequest() {
		// 同時ダウンロード数の上限を取得
		int maxRequestCount = DownloadConfig.getInstance().getMaxRequestCount();

		// 上限を超えてワーカを動かさない
		if (mRunningTaskList.size() >= maxRequestCount) {
			return;
		}

		// 未ダウンロードリストが空なら実行しない
		if (mWaitingList.isEmpty()) {
			return;
		}

		// 未ダウンロードキューからダウンロード対象を条件のスレッド数が上限を超えるまで探す
		// アイテムを優先度順に取り出して削除する
		for (RequestData waitingItem = mWaitingList.poll(); waitingItem != null; waitingItem = mWaitingList
				.poll()) {
			String key = waitingItem.getFileId();
			// For example, with one free slot and a queue holding A and then B, where A is in the
			// cancel set: A is dropped and B is started.
			if (mCancelSet.contains(key)) {
				// キャンセルするので取り除く
				mCancelSet.remove(key);
			} else {
				// タスクを実行する
				mRunningTaskList.put(waitingItem.getFileId(),
						this.execute(waitingItem, mSender));
			}

			// 最大スレッド数になったなら抜ける
			if (mRunningTaskList.size() >= maxRequestCount) {
				return;
			}
		}
	}

	/** ダウンロードをすべてキャンセルする */
	public void cancelAll() {
		synchronized (this) {
			// 待機リストを空にする
			mWaitingList.clear();

			// アクティブタスクリストをキャンセルする
			for (Iterator<String> iter = mRunningTaskList.keySet().iterator(); iter
					.hasNext();) {
				String key = iter.next();
				cancel(key);
				iter.remove();
			}
		}
	}

	/**
	 * すべてのリクエストが完了済みであるか
	 * 
	 * @return すべて完了済みであればtrue、未実行のタスクが存在する場合はfalse
	 */
	public synchronized boolean isAllCompleted() {
		// まだアクティブなタスクが存在しているなら完了ではない
		if (!mRunningTaskList.isEmpty()) {
			return false;
		}

		// まだ待機リストにタスクが存在するなら完了ではない
		if (!mWaitingList.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * すべてのリクエストが完了した場合に呼び出されるメソッド
	 * <p>子クラスで完了時の処理を実装する。</p>
	 */
	protected abstract void postAllCompleted();
}
