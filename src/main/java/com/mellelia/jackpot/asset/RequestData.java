package com.mellelia.jackpot.asset;

/**
 * One download request and its state; DownloadBroadcastSender broadcasts that state.
 */
public class RequestData {
	/** ステータス: 処理完了 */
	public static final int STATUS_FINISHED = 3;

	private String mFileId;
	private String mFilePath;
	private String mUrl;
	private int mPriority;
	private String mTag;
	private int mVersion;
	private int mStatus;
	private DownloadResultKind mResultKind = DownloadResultKind.None;
	private int mResponseCode;
	private String mMessage;
	private long mTotalSize;
	private long mSize;
	private long mDownloadedBytes;
	/** 結果が確定したか(リトライしない) */
	private boolean mFinished;

	public String getFileId() {
		return mFileId;
	}

	public void setFileId(String fileId) {
		mFileId = fileId;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public DownloadResultKind getResultKind() {
		return mResultKind;
	}

	/** Sets the result of a try only; the request is not finished, so it is tried again. */
	public void setResultKind(DownloadResultKind resultKind) {
		mResultKind = resultKind;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		mResponseCode = responseCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public long getDownloadedBytes() {
		return mDownloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		mDownloadedBytes = downloadedBytes;
	}

	/** 結果を確定する */
	public void finish(DownloadResultKind resultKind) {
		mResultKind = resultKind;
		mFinished = true;
	}

	public boolean isFinished() {
		return mFinished;
	}

	/** 処理を完了する */
	public void finish() {
		mStatus = STATUS_FINISHED;
	}
}
