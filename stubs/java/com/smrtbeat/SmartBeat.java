// Stand-in for the SmartBeat crash-report service (com.smrtbeat.SmartBeat), which is not served:
// it logs each handled exception and keeps it where a run can read it.
package com.smrtbeat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SmartBeat {
    private static final List<Object[]> sHandledExceptions = new ArrayList<>();

    public static void logHandledException(Context context, Throwable throwable) {
        Log.w("SmartBeat", "handled exception", throwable);
        synchronized (sHandledExceptions) {
            sHandledExceptions.add(new Object[]{context, throwable});
        }
    }

    /** Each logged exception as {context, throwable}. */
    public static List<Object[]> getHandledExceptions() {
        synchronized (sHandledExceptions) {
            return new ArrayList<>(sHandledExceptions);
        }
    }
}
