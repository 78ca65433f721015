/*
 * Hashes the advertising ID joined with the package name using MD5 on a background thread. It then
 * passes the hex result and a result-kind code to the listener. Each Play services failure maps to
 * its own kind, and any other exception maps to UnknownError. The listener runs on the worker
 * thread, not on the caller's thread.
 */
package com.mellelia.jackpot;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ResemaraDetectionIdentiferRequest {

	private Listener mListener;

	public ResemaraDetectionIdentiferRequest(Listener listener) {
		mListener = listener;
	}

	public void createResemaraDetectionId() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(UnityPlayer.currentActivity
									.getApplicationContext());
					final String id = adInfo.getId();

					final String packageName = UnityPlayer.currentActivity
							.getApplicationContext().getPackageName();
					
					// The advertising ID and package name are joined with no separator before
					// hashing.
					final String md5hash = md5(id + packageName);

					// md5 returns an empty string when hashing throws, and that is reported as
					// Failed.
					if (!md5hash.isEmpty()) {
						sendMessage(md5hash,
								ResemaraDetectionIdResultKind.Succeeded);
					} else {
						sendMessage("", ResemaraDetectionIdResultKind.Failed);
					}
				} catch (GooglePlayServicesNotAvailableException e) {
					sendMessage("",
							ResemaraDetectionIdResultKind.GooglePlayServicesNotAvailable);
				} catch (IOException e) {
					sendMessage("",
							ResemaraDetectionIdResultKind.GooglePlayServicesDisconnect);
				} catch (GooglePlayServicesRepairableException e) {
					sendMessage("",
							ResemaraDetectionIdResultKind.GooglePlayServicesRepairable);
				} catch (Exception e) {
					sendMessage("",
							ResemaraDetectionIdResultKind.UnknownError);
				}
			}
		});

		// Returns at once, and the result arrives later through the listener.
		thread.start();
	}

	private String md5(String id) {
		String s = "";
		try {
			final MessageDigest messageDigest = MessageDigest
					.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(id.getBytes("UTF-8"));

			final byte[] messageDigestByte = messageDigest.digest();
			final BigInteger number = new BigInteger(1, messageDigestByte);
			s = number.toString(16);

			// toString(16) drops leading zero digits. For example, a digest whose first byte is
			// 0x0A gives 31 digits and gains one "0" here.
			while (s.length() < 32) {
				s = "0" + s;
			}
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
		}
		return s;
	}

	/**
	 * With a null listener the result is dropped without notice.
	 */
	private void sendMessage(String id, ResemaraDetectionIdResultKind kind) {
		if (mListener != null) {
			mListener.onReceived(id, kind.getKindInt());
		}
	}
}
