package com.mellelia.jackpot;

/**
 * Logs under one tag; a null message is dropped, as in com.mellelia.network.Logger.
 */
public class Log {
    private static final String TAG = "Jackpot";

    public static void d(String message) {
        if (message != null) {
            android.util.Log.d(TAG, message);
        }
    }

    public static void d(String message, Throwable throwable) {
        if (message != null) {
            android.util.Log.d(TAG, message, throwable);
        }
    }

    public static void e(String message) {
        if (message != null) {
            android.util.Log.e(TAG, message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (message != null) {
            android.util.Log.e(TAG, message, throwable);
        }
    }
}
