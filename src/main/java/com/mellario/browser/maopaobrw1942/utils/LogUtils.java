/*
 * Installs a process-wide uncaught-exception handler. It logs each crash under one tag, with the
 * activity class and thread name, and then hands the crash to the handler that was there before.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.app.Activity;
import android.util.Log;

public class LogUtils {

    private static final String TAG = "maopaobrw1942";

    /** Logs an uncaught crash with the activity it happened in, then hands it on. */
    public static void onError(final Activity activity) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Once a CrashLogger is installed, later calls do nothing, so the activity named is the
        // one from the first call.
        if (previous instanceof CrashLogger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(previous, activity.getClass().getName()));
    }

    private static class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;
        private final String mWhere;

        CrashLogger(Thread.UncaughtExceptionHandler previous, String where) {
            mPrevious = previous;
            mWhere = where;
        }

        public void uncaughtException(Thread thread, Throwable e) {
            Log.e(TAG, "Uncaught exception in " + mWhere + " on " + thread.getName(), e);
            // Passing the crash on keeps the earlier handling in place; with no earlier handler,
            // the crash is only logged.
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, e);
            }
        }
    }
}
