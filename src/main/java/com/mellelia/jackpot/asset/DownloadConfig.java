package com.mellelia.jackpot.asset;

import com.mellelia.jackpot.FileSystem;

/**
 * Process-wide settings that DownloadServiceBridge sets and the service and its tasks read.
 */
public class DownloadConfig {
	private static final DownloadConfig sInstance = new DownloadConfig();

	/** リクエストのタイムアウト(秒) */
	private volatile int mRequestTimeout = 30;
	/** 同時ダウンロード数 */
	private volatile int mMaxRequestCount = 1;
	/** リトライ回数 */
	private volatile int mMaxRetryCount = 0;
	/** ファイルシステムの定期フラッシュ間隔(秒) */
	private volatile int mFileSystemFlushIntervalSeconds = 10;
	private volatile boolean mEnableFileSystem = false;
	private volatile FileSystem mFileSystem = null;
	/** ダウンロードデータのオフセット(バイト) */
	private volatile int mDownloadDataOffset = 0;

	private DownloadConfig() {
	}

	public static DownloadConfig getInstance() {
		return sInstance;
	}

	public int getRequestTimeout() {
		return mRequestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		mRequestTimeout = requestTimeout;
	}

	public int getMaxRequestCount() {
		return mMaxRequestCount;
	}

	public void setMaxRequestCount(int maxRequestCount) {
		mMaxRequestCount = maxRequestCount;
	}

	public int getMaxRetryCount() {
		return mMaxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		mMaxRetryCount = maxRetryCount;
	}

	public int getFileSystemFlushIntervalSeconds() {
		return mFileSystemFlushIntervalSeconds;
	}

	public void setFileSystemFlushIntervalSeconds(int fileSystemFlushIntervalSeconds) {
		mFileSystemFlushIntervalSeconds = fileSystemFlushIntervalSeconds;
	}

	public boolean getEnableFileSystem() {
		return mEnableFileSystem;
	}

	public void setEnableFileSystem(boolean enableFileSystem) {
		mEnableFileSystem = enableFileSystem;
	}

	public FileSystem getFileSystem() {
		return mFileSystem;
	}

	public void setFileSystem(FileSystem fileSystem) {
		mFileSystem = fileSystem;
	}

	public int getDownloadDataOffset() {
		return mDownloadDataOffset;
	}

	public void setDownloadDataOffset(int downloadDataOffset) {
		mDownloadDataOffset = downloadDataOffset;
	}
}
