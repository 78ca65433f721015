package com.mellelia.jackpot.asset;

/**
 * ダウンロード結果の種類。getKind() はリスナーに渡す値。
 */
public enum DownloadResultKind {
	/** まだ結果がない */
	None(0),
	Succeeded(1),
	Canceled(2),
	NetworkError(3),
	ErrorResponse(4),
	Timeout(5),
	DiskFull(6),
	IOError(7),
	UnknownError(8);

	private final int mKind;

	DownloadResultKind(int kind) {
		mKind = kind;
	}

	public int getKind() {
		return mKind;
	}
}
