// Stand-in for Crashlytics, written from this app's callers: logs exceptions.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Real Crashlytics records a non-fatal report for upload, while this stub only writes to
        // logcat.
        Log.e("Crashlytics", "logException", throwable);
    }
}
