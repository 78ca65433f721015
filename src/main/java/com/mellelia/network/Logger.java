/*
 * Static wrappers around Android's Log under one fixed tag; enable() returns true, so every call
 * reaches Log.
 */
package com.mellelia.network;

import android.util.Log;

public class Logger {
    private static final String TAG = "KLabNetwork";

    public static void d(String format, Object... args) {
        if (enable()) {
            // Formatting runs inside the enable() check, and the result is then passed to the
            // single-argument overload.
            String message = String.format(format, args);
            d(message);
        }
    }

    public static void d(CharSequence message) {
        if (enable()) {
            Log.d(TAG, message.toString());
        }
    }

    public static void d(CharSequence message, Throwable throwable) {
        if (enable() && message != null) {
            Log.d(TAG, message.toString(), throwable);
        }
    }

    public static void e(Throwable throwable) {
        if (enable()) {
            // getLocalizedMessage can be null, and the two-argument overload skips a null message,
            // so such an exception is not logged.
            e(throwable.getLocalizedMessage(), throwable);
        }
    }

    public static void e(CharSequence message, Throwable throwable) {
        if (enable() && message != null) {
            Log.e(TAG, message.toString(), throwable);
        }
    }

    private static boolean enable() {
        return true;
    }
}
