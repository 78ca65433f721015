package com.mellelia.jackpot.asset;

/**
 * ダウンロードサービスにバインドされていない
 */
public class MissingDownloadServiceException extends RuntimeException {
	public MissingDownloadServiceException(String message) {
		super(message);
	}
}
